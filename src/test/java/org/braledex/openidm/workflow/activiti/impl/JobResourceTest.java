/*
 * Exercises the executable job resource through the shared router. The setup holds three kinds of
 * job: an async service job, a job that failed once, and a timer made due. Queries are checked by
 * filter, due-date bounds, multi-key sort and paging. The execute, stacktrace and delete
 * operations are checked against the engine's own job and process-instance counts. Bad parameters
 * must give 400 and unknown ids 404.
 */
package org.braledex.openidm.workflow.activiti.impl;

import static org.braledex.openidm.workflow.activiti.impl.Workflow.ENGINE;
import static org.braledex.openidm.workflow.activiti.impl.Workflow.call;
import static org.braledex.openidm.workflow.activiti.impl.Workflow.failedJob;
import static org.braledex.openidm.workflow.activiti.impl.Workflow.ids;
import static org.braledex.openidm.workflow.activiti.impl.Workflow.startJob;
import static org.braledex.openidm.workflow.activiti.impl.Workflow.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.flowable.job.api.Job;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JobResourceTest {

    @BeforeEach
    void reset() {
        Workflow.reset();
    }

    @Test
    void queriesJobsByFilteredQueryOrAllWithSortingAndPaging() throws ResourceException {
        // Three kinds of job: one that will succeed, one whose first run failed, and a timer job
        // from the wait process.
        Job work = startJob("work", true);
        Job failed = failedJob();
        Job timer = startJob("wait", true);

        // Only the failed job carries an exception.
        assertEquals(List.of(failed.getId()),
                ids(call("GET", "/workflow/job?_queryId=filtered-query&withException=true", null)));
        // messagesOnly excludes the timer job; the process instance then picks the work job out of
        // the two async ones.
        assertEquals(List.of(work.getId()), ids(call("GET", "/workflow/job?_queryId=filtered-query"
                + "&messagesOnly=true&processInstanceId=" + work.getProcessInstanceId(), null)));
        // The due-date bounds bracket the timer's due date, which is an hour after the process
        // started.
        assertEquals(List.of(timer.getId()), ids(call("GET", "/workflow/job?_queryId=filtered-query"
                + "&timersOnly=true&dueAfter=2026-01-01T00:00:00Z&dueBefore=2999-01-01T00:00:00Z", null)));
        // A dueBefore bound earlier than every due date matches nothing.
        assertEquals(List.of(), ids(call("GET",
                "/workflow/job?_queryId=filtered-query&dueBefore=2026-01-01T00:00:00Z", null)));

        // Jobs are sorted by retries ascending, then by dueDate descending.
        JsonValue all = call("GET", "/workflow/job?_queryFilter=true&_sortKeys=retries,-dueDate", null);
        assertEquals(3, all.get("resultCount").asInteger());
        // The failed job has 2 retries against the others' 3, so it sorts first.
        assertEquals(failed.getId(), ids(all).get(0));
        // Among the two jobs with 3 retries, the expected order puts the timer's job ahead of the
        // work job.
        assertEquals(timer.getId(), ids(all).get(1));
        // A page of size 1 at offset 1 equals the second element of the full sorted list, which
        // shows paging is applied after sorting.
        assertEquals(ids(all).subList(1, 2),
                ids(call("GET", "/workflow/job?_queryFilter=true&_sortKeys=retries,-dueDate"
                        + "&_pageSize=1&_pagedResultsOffset=1", null)));
    }

    @Test
    void readsAJob() throws ResourceException {
        Job job = failedJob();

        JsonValue read = call("GET", "/workflow/job/" + job.getId(), null);

        assertEquals(job.getId(), read.get("_id").asString());
        assertEquals(job.getProcessInstanceId(), read.get("processInstanceId").asString());
        assertEquals(job.getProcessDefinitionId(), read.get("processDefinitionId").asString());
        // One failed run lowered the retries from 3 to 2.
        assertEquals(2, read.get("retries").asInteger());
        assertTrue(read.get("exceptionMessage").asString().contains("missing"));
        // The time is UTC text with exactly three millisecond digits and a trailing Z.
        assertTrue(read.get("createTime").asString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    void executesAJob() throws ResourceException {
        Job job = startJob("work", true);

        assertEquals("execute", call("POST", "/workflow/job/" + job.getId() + "?_action=execute", null)
                .get("actionCompleted").asString());

        // The job ran with ok set to true, so its process ended; no jobs and no process instances
        // remain.
        assertEquals(0, ENGINE.getManagementService().createJobQuery().count());
        assertEquals(0, ENGINE.getRuntimeService().createProcessInstanceQuery().count());
    }

    @Test
    void givesAJobsStacktrace() throws ResourceException {
        Job job = failedJob();

        String stacktrace = call("POST", "/workflow/job/" + job.getId() + "?_action=stacktrace", null)
                .get("stacktrace").asString();

        // The stacktrace is passed as the assertion message to help read failures.
        assertTrue(stacktrace.contains("FlowableException"), stacktrace);
    }

    @Test
    void deletesAJob() throws ResourceException {
        Job job = startJob("work", true);

        // A delete answers with the removed job's id.
        assertEquals(job.getId(), call("DELETE", "/workflow/job/" + job.getId(), null).get("_id").asString());

        assertEquals(0, ENGINE.getManagementService().createJobQuery().count());
    }

    @Test
    void rejectsBadRequests() {
        // Job 1 does not exist, yet the answer is 400 rather than 404: action names are
        // case-sensitive and are checked before any lookup.
        assertEquals(400, status("POST", "/workflow/job/1?_action=Execute", null));
        assertEquals(400, status("GET", "/workflow/job?_queryId=all", null));
        assertEquals(400, status("GET", "/workflow/job?_queryFilter=false", null));
        // An unknown filter parameter is rejected rather than ignored.
        assertEquals(400, status("GET", "/workflow/job?_queryId=filtered-query&tenantId=x", null));
        assertEquals(400, status("GET", "/workflow/job?_queryFilter=true&_sortKeys=createTime", null));
        assertEquals(400, status("GET", "/workflow/job?_queryId=filtered-query&timersOnly=true&messagesOnly=true",
                null));
        // A dueAfter value that cannot be parsed as a date-time gets a 400.
        assertEquals(400, status("GET", "/workflow/job?_queryId=filtered-query&dueAfter=tomorrow", null));
    }

    @Test
    void answersNotFoundForAMissingJob() {
        // Every operation, actions included, answers 404 for an unknown id.
        assertEquals(404, status("GET", "/workflow/job/missing", null));
        assertEquals(404, status("DELETE", "/workflow/job/missing", null));
        assertEquals(404, status("POST", "/workflow/job/missing?_action=execute", null));
        assertEquals(404, status("POST", "/workflow/job/missing?_action=stacktrace", null));
    }
}
