/*
 * The response body holding a job's exception stacktrace as text.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

/**
 * The schema of a job's stacktrace.
 */
public class JobStacktraceActionResponse {
    public String stacktrace;
}
