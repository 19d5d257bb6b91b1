/*
 * Shared test fixture: one static in-memory engine used by every resource test, the router wired
 * by WorkflowServer.routes, and helpers to send requests and read results. It also builds jobs in
 * known states. reset empties the engine and redeploys two small processes. startJob and failedJob
 * then start instances and return jobs that are ready to execute. Because the async executor never
 * runs, jobs change only when a test or a request acts on them.
 */
package org.braledex.openidm.workflow.activiti.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.engine.ManagementService;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.RepositoryService;
import org.flowable.job.api.Job;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Router;

/**
 * The tests' engine, with its async executor off, and its routes as the server wires them.
 */
final class Workflow {
    /**
     * The async executor is not activated, unlike in WorkflowServer.main, so nothing runs in the
     * background while a test checks state.
     */
    static final ProcessEngine ENGINE =
            ProcessEngineConfiguration.createStandaloneInMemProcessEngineConfiguration().buildProcessEngine();

    /**
     * These are the server's own routes, so the tests cover the real wiring.
     */
    private static final Router ROUTER = WorkflowServer.routes(ENGINE);

    // "work" runs an async service task that fails unless the variable ok is true; "wait" waits
    // an hour on a timer.
    private static final String PROCESSES = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL"
                    xmlns:flowable="http://flowable.org/bpmn" targetNamespace="test">
              <process id="work">
                <startEvent id="start1"/>
                <sequenceFlow id="flow1" sourceRef="start1" targetRef="task1"/>
                <serviceTask id="task1" flowable:async="true" flowable:expression="${ok ? 1 : missing}"/>
                <sequenceFlow id="flow2" sourceRef="task1" targetRef="end1"/>
                <endEvent id="end1"/>
              </process>
              <process id="wait">
                <startEvent id="start2"/>
                <sequenceFlow id="flow3" sourceRef="start2" targetRef="timer2"/>
                <intermediateCatchEvent id="timer2">
                  <timerEventDefinition><timeDuration>PT1H</timeDuration></timerEventDefinition>
                </intermediateCatchEvent>
                <sequenceFlow id="flow4" sourceRef="timer2" targetRef="end2"/>
                <endEvent id="end2"/>
              </process>
            </definitions>""";

    private Workflow() {
    }

    static JsonValue call(String method, String uri, String body) throws ResourceException {
        // Every request runs as the same fixed user. A failure surfaces as a ResourceException.
        return ROUTER.handle("alice", method, uri, body);
    }

    /**
     * The ids of a query's results, in order.
     */
    static List<String> ids(JsonValue queryResult) {
        List<String> ids = new ArrayList<>();
        queryResult.get("result").forEach(resource -> ids.add(resource.get("_id").asString()));
        return ids;
    }

    static int status(String method, String uri, String body) {
        // The test fails if the call succeeds. Otherwise the thrown error's status code is
        // returned.
        return assertThrows(ResourceException.class, () -> call(method, uri, body)).getCode();
    }

    /**
     * Empties the engine and deploys the test processes.
     */
    static void reset() {
        RepositoryService repositoryService = ENGINE.getRepositoryService();
        // The true flag deletes each deployment with its process instances and jobs, so no job
        // outlives a test.
        repositoryService.createDeploymentQuery().list()
                .forEach(deployment -> repositoryService.deleteDeployment(deployment.getId(), true));
        repositoryService.createModelQuery().list().forEach(model -> repositoryService.deleteModel(model.getId()));
        // Redeploying after the cleanup gives every test the work and wait processes again.
        repositoryService.createDeployment().addString("processes.bpmn20.xml", PROCESSES).deploy();
    }

    /**
     * Starts a process that waits on an executable job: a service task, or a timer made due now.
     */
    static Job startJob(String processKey, boolean ok) {
        // The ok variable decides whether the work process's expression succeeds.
        return executableJob(ENGINE.getRuntimeService()
                .startProcessInstanceByKey(processKey, Map.of("ok", ok)).getId());
    }

    /**
     * Starts a process whose job fails once, and returns that job, executable again.
     */
    static Job failedJob() {
        Job job = startJob("work", false);
        // After this failed run, the job waits as a timer job for its retry with one retry fewer,
        // so executableJob has to move it back.
        assertThrows(FlowableException.class, () -> ENGINE.getManagementService().executeJob(job.getId()));
        return executableJob(job.getProcessInstanceId());
    }

    // Moves the process instance's timer job, if any, to the executable jobs, and returns its job.
    private static Job executableJob(String processInstanceId) {
        ManagementService managementService = ENGINE.getManagementService();
        // Each instance here has at most one timer job and one executable job, which is what
        // singleResult expects.
        Job timer = managementService.createTimerJobQuery().processInstanceId(processInstanceId).singleResult();
        if (timer != null) {
            managementService.moveTimerToExecutableJob(timer.getId());
        }
        return managementService.createJobQuery().processInstanceId(processInstanceId).singleResult();
    }
}
