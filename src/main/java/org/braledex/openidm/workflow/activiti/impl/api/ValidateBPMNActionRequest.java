/*
 * The request body carrying the BPMN XML to check.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

/**
 * The schema of the BPMN 2.0 XML to validate.
 */
public class ValidateBPMNActionRequest {
    public String bpmnXML;
}
