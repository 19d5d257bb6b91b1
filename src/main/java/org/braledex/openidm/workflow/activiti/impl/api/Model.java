/*
 * The JSON form of a stored model. It holds the BPMN XML, and resourceMap maps extra resource
 * names to their text content.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

import java.util.Map;

/**
 * The schema of a BPMN 2.0 XML model.
 */
public class Model {
    public String _id;
    public String _rev;
    public String name;
    public String key;
    public String category;
    public String createTime;
    public String lastUpdateTime;
    public Integer version;
    public String metaInfo;
    public String bpmnXML;
    public Map<String, String> resourceMap;
}
