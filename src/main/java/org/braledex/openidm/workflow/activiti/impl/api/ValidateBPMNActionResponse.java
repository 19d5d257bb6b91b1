/*
 * The validation result. The message carries the parse error when the XML is invalid.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

/**
 * The schema of a BPMN 2.0 XML validation's result.
 */
public class ValidateBPMNActionResponse {
    public boolean valid;
    public String message;
}
