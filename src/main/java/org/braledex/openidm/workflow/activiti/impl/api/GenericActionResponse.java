/*
 * The response body naming which action completed, such as "execute".
 */
package org.braledex.openidm.workflow.activiti.impl.api;

/**
 * The schema of an action's answer: the action completed.
 */
public class GenericActionResponse {
    public String actionCompleted;
}
