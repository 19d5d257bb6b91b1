/*
 * The JSON form of a job. Its time fields hold date-time text rather than Date objects.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

/**
 * The schema of a workflow job.
 */
public class Job {
    public String _id;
    public String processInstanceId;
    public String processDefinitionId;
    public String executionId;
    public Integer retries;
    public String exceptionMessage;
    public String createTime;
    public String dueDate;
}
