/*
 * Starts a standalone in-memory Flowable engine and exposes three workflow resources through a
 * Router bound to one port. Unlike the tests' engine, this one runs its async executor, so due
 * jobs are picked up in the background. The routes method is shared with the tests, so both use
 * the same wiring.
 */
package org.braledex.openidm.workflow.activiti.impl;

import java.io.IOException;

import org.flowable.engine.ProcessEngine;
import org.flowable.engine.ProcessEngineConfiguration;
import org.braledex.json.resource.Router;

/**
 * Starts a Flowable engine on H2 in memory, with its async executor running, and serves the job,
 * dead-letter job and model resources over HTTP on localhost (port 8080, or the system property
 * "port").
 */
public final class WorkflowServer {

    private WorkflowServer() {
    }

    public static void main(String[] args) throws IOException {
        ProcessEngine processEngine = ProcessEngineConfiguration.createStandaloneInMemProcessEngineConfiguration()
                .setAsyncExecutorActivate(true)
                .buildProcessEngine();
        // Integer.getInteger falls back to 8080 when the property is absent or not a number.
        int port = Integer.getInteger("port", 8080);
        // The message is printed only after serve returns without throwing.
        routes(processEngine).serve(port);
        System.out.println("Serving workflow/job, workflow/job/deadletter and workflow/model on http://localhost:"
                + port);
    }

    /**
     * Puts the three workflow resources of the given engine on their routes.
     */
    public static Router routes(ProcessEngine processEngine) {
        // Every resource receives the same engine, so they all see one set of jobs and models.
        return new Router()
                .addRoute("workflow/job", new JobResource(processEngine))
                .addRoute("workflow/job/deadletter", new JobDeadLetterResource(processEngine))
                .addRoute("workflow/model", new ModelResource(processEngine, false));
    }
}
