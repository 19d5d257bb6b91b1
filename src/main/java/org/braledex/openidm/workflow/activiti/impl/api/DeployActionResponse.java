/*
 * The response body listing process definition IDs, returned by model deploy and list actions.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

import java.util.List;

/**
 * The schema of a model's deployed process definition IDs.
 */
public class DeployActionResponse {
    public List<String> processDefinitionIDs;
}
