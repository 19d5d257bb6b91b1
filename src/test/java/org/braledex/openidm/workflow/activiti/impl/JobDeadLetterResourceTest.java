/*
 * Exercises the dead-letter job resource through the shared router. Jobs are built with Workflow's
 * helpers and moved to the dead-letter store directly through the management service. The tests
 * check query filters, sorting and paging, reading a job, the execute and stacktrace actions,
 * deletion, and 400 and 404 answers. Each test starts from a reset engine, so job counts are
 * exact. Results are also checked against the engine itself, not only against the JSON answers.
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
import org.flowable.engine.ManagementService;
import org.flowable.job.api.Job;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JobDeadLetterResourceTest {
    /**
     * Used both to prepare dead-letter jobs and to check the engine's state after a call.
     */
    private final ManagementService managementService = ENGINE.getManagementService();

    /**
     * The engine is static and shared by all test classes, so each test must empty it and redeploy
     * the processes.
     */
    @BeforeEach
    void reset() {
        Workflow.reset();
    }

    private Job deadLetter(Job job) {
        // This skips retry exhaustion: the job becomes a dead-letter job at once.
        return managementService.moveJobToDeadLetterJob(job.getId());
    }

    @Test
    void queriesDeadLetterJobs() throws ResourceException {
        Job failed = deadLetter(failedJob());
        Job timer = deadLetter(startJob("wait", true));
        // This live executable job must not show up in any dead-letter result.
        startJob("work", true);

        assertEquals(List.of(timer.getId(), failed.getId()),
                ids(call("GET", "/workflow/job/deadletter?_queryFilter=true&_sortKeys=-dueDate", null)));
        // The process-instance filter narrows the failed jobs down to this one.
        assertEquals(List.of(failed.getId()), ids(call("GET", "/workflow/job/deadletter?_queryId=filtered-query"
                + "&withException=true&processInstanceId=" + failed.getProcessInstanceId(), null)));
        // Only the dead-letter job from the timer process matches timersOnly.
        assertEquals(List.of(timer.getId()), ids(call("GET",
                "/workflow/job/deadletter?_queryId=filtered-query&timersOnly=true&_pagedResultsOffset=0", null)));
        // Offset 1 skips the first of the two sorted results, leaving only the failed job.
        assertEquals(List.of(failed.getId()), ids(call("GET",
                "/workflow/job/deadletter?_queryFilter=true&_sortKeys=-dueDate&_pagedResultsOffset=1", null)));
    }

    @Test
    void readsADeadLetterJob() throws ResourceException {
        Job job = deadLetter(failedJob());

        JsonValue read = call("GET", "/workflow/job/deadletter/" + job.getId(), null);

        assertEquals(job.getId(), read.get("_id").asString());
        assertEquals(job.getProcessInstanceId(), read.get("processInstanceId").asString());
        // The work process's expression falls through to the undefined identifier missing when ok
        // is false, so the stored error names it.
        assertTrue(read.get("exceptionMessage").asString().contains("missing"));
    }

    @Test
    void executesADeadLetterJobBackToAnExecutableJob() throws ResourceException {
        Job job = deadLetter(failedJob());
        Job other = deadLetter(startJob("work", true));

        // Executing a dead-letter job only moves it back to the executable jobs; the job itself
        // does not run.
        assertEquals("execute", call("POST", "/workflow/job/deadletter/" + job.getId() + "?_action=execute", null)
                .get("actionCompleted").asString());
        call("POST", "/workflow/job/deadletter/" + other.getId() + "?_action=execute&retries=7", null);

        assertEquals(0, managementService.createDeadLetterJobQuery().count());
        // Without a retries parameter, the restored job gets 3 retries.
        assertEquals(3, managementService.createJobQuery().jobId(job.getId()).singleResult().getRetries());
        // An explicit retries parameter replaces that default.
        assertEquals(7, managementService.createJobQuery().jobId(other.getId()).singleResult().getRetries());
    }

    @Test
    void givesADeadLetterJobsStacktrace() throws ResourceException {
        Job job = deadLetter(failedJob());

        String stacktrace = call("POST", "/workflow/job/deadletter/" + job.getId() + "?_action=stacktrace", null)
                .get("stacktrace").asString();

        // The failed execution's FlowableException is kept. The stacktrace is passed as the
        // assertion message to help read failures.
        assertTrue(stacktrace.contains("FlowableException"), stacktrace);
    }

    @Test
    void deletesADeadLetterJob() throws ResourceException {
        Job job = deadLetter(startJob("work", true));

        // A delete answers with the removed job's id.
        assertEquals(job.getId(), call("DELETE", "/workflow/job/deadletter/" + job.getId(), null)
                .get("_id").asString());

        assertEquals(0, managementService.createDeadLetterJobQuery().count());
    }

    @Test
    void rejectsBadRequests() {
        Job job = deadLetter(startJob("work", true));

        // The action names are fixed: "run" is rejected. Retries that are not a number are
        // rejected too.
        assertEquals(400, status("POST", "/workflow/job/deadletter/" + job.getId() + "?_action=run", null));
        assertEquals(400, status("POST", "/workflow/job/deadletter/" + job.getId() + "?_action=execute&retries=x",
                null));
        // Only the filtered-query query id and a true query filter are accepted.
        assertEquals(400, status("GET", "/workflow/job/deadletter?_queryId=all", null));
        assertEquals(400, status("GET", "/workflow/job/deadletter?_queryFilter=false", null));
        // An unknown filter parameter is rejected rather than ignored.
        assertEquals(400, status("GET", "/workflow/job/deadletter?_queryId=filtered-query&tenantId=x", null));
        // createTime is not a sortable key.
        assertEquals(400, status("GET", "/workflow/job/deadletter?_queryFilter=true&_sortKeys=createTime", null));
        // Asking for both timers only and messages only is contradictory and gets a 400.
        assertEquals(400, status("GET",
                "/workflow/job/deadletter?_queryId=filtered-query&timersOnly=true&messagesOnly=true", null));
        assertEquals(400, status("GET", "/workflow/job/deadletter?_queryId=filtered-query&dueBefore=soon", null));
        // None of the rejected requests touched the dead-letter job.
        assertEquals(1, managementService.createDeadLetterJobQuery().count());
    }

    @Test
    void answersNotFoundForAMissingDeadLetterJob() {
        // Every operation, actions included, answers 404 for an unknown id.
        assertEquals(404, status("GET", "/workflow/job/deadletter/missing", null));
        assertEquals(404, status("DELETE", "/workflow/job/deadletter/missing", null));
        assertEquals(404, status("POST", "/workflow/job/deadletter/missing?_action=execute", null));
        assertEquals(404, status("POST", "/workflow/job/deadletter/missing?_action=stacktrace", null));
    }
}
