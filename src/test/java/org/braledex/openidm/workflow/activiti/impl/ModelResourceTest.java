/*
 * Exercises the model resource through the shared router: creating models from a template or given
 * XML, reading, updating, deleting, and querying with a filter expression, sort, cookie or offset
 * paging and field selection. It also covers the deploy, list_deployments and validate_bpmn
 * actions and the rules that reject bad input. Results are checked both in the JSON answers and in
 * the repository service. This includes the stored editor source (the XML) and the editor source
 * extra (the resource map as JSON).
 */
package org.braledex.openidm.workflow.activiti.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.openidm.workflow.activiti.impl.Workflow.ENGINE;
import static org.braledex.openidm.workflow.activiti.impl.Workflow.call;
import static org.braledex.openidm.workflow.activiti.impl.Workflow.ids;
import static org.braledex.openidm.workflow.activiti.impl.Workflow.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.repository.ProcessDefinition;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModelResourceTest {
    /**
     * Used to check what the resource actually stored.
     */
    private final RepositoryService repositoryService = ENGINE.getRepositoryService();

    @BeforeEach
    void reset() {
        Workflow.reset();
    }

    /**
     * Builds a minimal BPMN document with one empty process. Single quotes let it sit inside JSON
     * string literals without escaping.
     */
    private static String xml(String processId) {
        return "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' targetNamespace='test'>"
                + "<process id='" + processId + "'/></definitions>";
    }

    /**
     * Returns the new model's id.
     */
    private static String create(String body) throws ResourceException {
        return call("POST", "/workflow/model", body).get("_id").asString();
    }

    /**
     * Both deploy and list_deployments answer with a processDefinitionIDs list.
     */
    private static List<?> action(String modelId, String action) throws ResourceException {
        return (List<?>) call("POST", "/workflow/model/" + modelId + "?_action=" + action, null)
                .get("processDefinitionIDs").getObject();
    }

    @Test
    void createsAModelFromATemplateWhenBpmnXmlIsLeftOut() throws ResourceException {
        // A template's process id holds a random UUID, which may start with a digit.
        for (int i = 0; i < 8; i++) {
            JsonValue created = call("POST", "/workflow/model",
                    "{\"name\": \"Draft\", \"resourceMap\": {\"notes.txt\": \"first\"}}");

            // The template's process id starts with "process_".
            assertTrue(created.get("bpmnXML").asString().contains("<process id=\"process_"));
            assertEquals(Map.of("notes.txt", "first"), created.get("resourceMap").getObject());
            // A model created without a version starts at 1.
            assertEquals(1, created.get("version").asInteger());
        }
        // Eight models are stored under the same name, so names need not be unique.
        assertEquals(8, repositoryService.createModelQuery().modelName("Draft").count());
    }

    @Test
    void readsAModel() throws ResourceException {
        String id = create("{\"name\": \"Review\", \"key\": \"review\", \"version\": 3, \"bpmnXML\": \"" + xml("review")
                + "\", \"resourceMap\": {\"notes.txt\": \"read me\"}}");

        JsonValue read = call("GET", "/workflow/model/" + id, null);

        assertEquals(id, read.get("_id").asString());
        assertEquals("Review", read.get("name").asString());
        assertEquals("review", read.get("key").asString());
        // A version given on create is kept as given.
        assertEquals(3, read.get("version").asInteger());
        assertEquals(xml("review"), read.get("bpmnXML").asString());
        assertEquals(Map.of("notes.txt", "read me"), read.get("resourceMap").getObject());
    }

    @Test
    void updatesAModel() throws ResourceException {
        String id = create("{\"name\": \"Review\"}");

        // The update replaces the name, version, XML and resource map together.
        JsonValue updated = call("PUT", "/workflow/model/" + id, "{\"name\": \"Approval\", \"version\": 2, "
                + "\"bpmnXML\": \"" + xml("approval") + "\", \"resourceMap\": {\"notes.txt\": \"new\"}}");

        assertEquals("Approval", updated.get("name").asString());
        assertEquals("Approval", repositoryService.getModel(id).getName());
        assertEquals(2, repositoryService.getModel(id).getVersion());
        // The XML is stored as the model's editor source.
        assertEquals(xml("approval"), new String(repositoryService.getModelEditorSource(id), UTF_8));
        // The resource map is stored as compact JSON in the editor source extra.
        assertEquals("{\"notes.txt\":\"new\"}", new String(repositoryService.getModelEditorSourceExtra(id), UTF_8));
    }

    @Test
    void deletesAModel() throws ResourceException {
        String id = create("{\"name\": \"Review\"}");

        // A delete answers with the removed model's content.
        assertEquals("Review", call("DELETE", "/workflow/model/" + id, null).get("name").asString());

        assertNull(repositoryService.getModel(id));
    }

    @Test
    void queriesModelsWithFilterSortPagingAndFields() throws ResourceException {
        String alpha = create("{\"name\": \"Alpha\", \"version\": 2}");
        String beta = create("{\"name\": \"Beta\", \"version\": 3}");
        create("{\"name\": \"Abacus\", \"version\": 1}");
        create("{\"name\": \"Gamma\", \"version\": 4}");
        // Alpha (version 2) and Beta (version 3) match. Abacus fails the version test, and Gamma
        // matches neither name test. Sorting by descending version puts Beta first.
        String filter = "_queryFilter=(name+sw+\"A\"+or+name+co+\"et\")+and+!(version+eq+1)&_sortKeys=-version";

        JsonValue firstPage = call("GET", "/workflow/model?" + filter + "&_pageSize=1", null);
        assertEquals(List.of(beta), ids(firstPage));
        // The total counts every match, not just the page's one result.
        assertEquals(2, firstPage.get("totalPagedResults").asInteger());
        // Query results leave out bpmnXML unless it is asked for.
        assertFalse(firstPage.get("result").iterator().next().isDefined("bpmnXML"));

        JsonValue secondPage = call("GET", "/workflow/model?" + filter + "&_pageSize=1&_fields=bpmnXML"
                + "&_pagedResultsCookie=" + firstPage.get("pagedResultsCookie").asString(), null);
        assertEquals(List.of(alpha), ids(secondPage));
        // The last page carries no cookie.
        assertNull(secondPage.get("pagedResultsCookie").getObject());
        // Naming bpmnXML in _fields brings the XML back into the query results.
        assertTrue(secondPage.get("result").iterator().next().get("bpmnXML").asString().contains("<process"));

        // An offset beyond the two matches gives an empty page and no cookie.
        JsonValue pastTheEnd = call("GET", "/workflow/model?" + filter + "&_pageSize=1&_pagedResultsOffset=5", null);
        assertEquals(List.of(), ids(pastTheEnd));
        assertNull(pastTheEnd.get("pagedResultsCookie").getObject());
    }

    @Test
    void deploysAModel() throws ResourceException {
        String id = create("{\"name\": \"Review\", \"bpmnXML\": \"" + xml("review")
                + "\", \"resourceMap\": {\"notes.txt\": \"read me\"}}");

        List<?> deployed = action(id, "deploy");

        // One process is in the XML, so one definition is deployed, keyed by the process id.
        assertEquals(1, deployed.size());
        ProcessDefinition definition = repositoryService.getProcessDefinition((String) deployed.get(0));
        assertEquals("review", definition.getKey());
        // The deployment holds the XML under the model's name plus ".bpmn20.xml", and each
        // resourceMap entry under its own name.
        assertEquals(List.of("Review.bpmn20.xml", "notes.txt"),
                repositoryService.getDeploymentResourceNames(definition.getDeploymentId()).stream().sorted().toList());
    }

    @Test
    void listsTheDeploymentsThatMatchAModel() throws ResourceException {
        String id = create("{\"name\": \"Review\", \"bpmnXML\": \"" + xml("review") + "\"}");
        action(id, "deploy");
        // Adding a resource map after deploying makes the earlier deployment no longer match the
        // model.
        call("PUT", "/workflow/model/" + id, "{\"name\": \"Review\", \"bpmnXML\": \"" + xml("review")
                + "\", \"resourceMap\": {\"notes.txt\": \"read me\"}}");
        assertEquals(List.of(), action(id, "list_deployments"));

        List<?> deployed = action(id, "deploy");

        // After a fresh deploy, the listed definitions are exactly those just deployed.
        assertEquals(deployed, action(id, "list_deployments"));
        call("PUT", "/workflow/model/" + id, "{\"name\": \"Review\", \"bpmnXML\": \"" + xml("changed") + "\"}");
        // Changing the XML breaks the match again.
        assertEquals(List.of(), action(id, "list_deployments"));
    }

    @Test
    void validatesBpmnXml() throws ResourceException {
        JsonValue valid = call("POST", "/workflow/model?_action=validate_bpmn",
                "{\"bpmnXML\": \"" + xml("review") + "\"}");
        // Valid XML gives valid true and no message.
        assertEquals(true, valid.get("valid").getObject());
        assertNull(valid.get("message").getObject());

        JsonValue invalid = call("POST", "/workflow/model?_action=validate_bpmn", "{\"bpmnXML\": \"<definitions\"}");
        // Malformed XML is a result with valid false and a non-blank message, not an error.
        assertEquals(false, invalid.get("valid").getObject());
        assertFalse(invalid.get("message").asString().isBlank());

        // Blank XML is refused with 400 instead of being reported as invalid.
        assertEquals(400, status("POST", "/workflow/model?_action=validate_bpmn", "{\"bpmnXML\": \" \"}"));
    }

    @Test
    void rejectsInvalidModelsAndStoresNothing() throws ResourceException {
        // Each request breaks one rule: blank name, malformed XML, version 0, a resource value
        // that is not text, or a resource map that is not an object.
        assertEquals(400, status("POST", "/workflow/model", "{\"name\": \" \"}"));
        assertEquals(400, status("POST", "/workflow/model", "{\"name\": \"Review\", \"bpmnXML\": \"<definitions\"}"));
        assertEquals(400, status("POST", "/workflow/model", "{\"name\": \"Review\", \"version\": 0}"));
        assertEquals(400, status("POST", "/workflow/model", "{\"name\": \"Review\", \"resourceMap\": {\"a\": 1}}"));
        assertEquals(400, status("POST", "/workflow/model", "{\"name\": \"Review\", \"resourceMap\": [\"a\"]}"));
        // None of the rejected creates left a model behind.
        assertEquals(0, repositoryService.createModelQuery().count());

        String id = create("{\"name\": \"Review\", \"bpmnXML\": \"" + xml("review") + "\"}");
        String update = "{\"name\": \"Review\", \"bpmnXML\": \"" + xml("review") + "\", ";
        // An update must keep a name, well-formed XML, a version of at least 1 and a map of text
        // values.
        assertEquals(400, status("PUT", "/workflow/model/" + id, "{\"bpmnXML\": \"" + xml("review") + "\"}"));
        assertEquals(400, status("PUT", "/workflow/model/" + id, "{\"name\": \"Review\", \"bpmnXML\": \"<x\"}"));
        assertEquals(400, status("PUT", "/workflow/model/" + id, update + "\"version\": -1}"));
        assertEquals(400, status("PUT", "/workflow/model/" + id, update + "\"resourceMap\": {\"a\": true}}"));
        assertEquals(400, status("PUT", "/workflow/model/" + id, update + "\"resourceMap\": \"a\"}"));
        // After all the rejected updates, the stored XML is still the original.
        assertEquals(xml("review"), new String(repositoryService.getModelEditorSource(id), UTF_8));
        // Unknown actions are rejected both on a model and on the collection.
        assertEquals(400, status("POST", "/workflow/model/" + id + "?_action=publish", null));
        assertEquals(400, status("POST", "/workflow/model?_action=publish", null));
    }

    @Test
    void dropsAStoredResourceMapOnUpdateWithoutOne() throws ResourceException {
        String withMap = "{\"name\": \"Review\", \"bpmnXML\": \"" + xml("review")
                + "\", \"resourceMap\": {\"notes.txt\": \"read me\"}}";
        String id = create(withMap);

        // An update without a resource map removes the stored one.
        call("PUT", "/workflow/model/" + id, "{\"name\": \"Review\", \"bpmnXML\": \"" + xml("review") + "\"}");
        assertFalse(call("GET", "/workflow/model/" + id, null).isDefined("resourceMap"));

        call("PUT", "/workflow/model/" + id, withMap);
        // An empty map also removes it.
        call("PUT", "/workflow/model/" + id, "{\"name\": \"Review\", \"bpmnXML\": \"" + xml("review")
                + "\", \"resourceMap\": {}}");
        assertFalse(call("GET", "/workflow/model/" + id, null).isDefined("resourceMap"));
    }

    @Test
    void answersNotFoundForAMissingModel() {
        assertEquals(404, status("GET", "/workflow/model/missing", null));
        // Update, delete and actions on an unknown id all give 404, just like reads.
        assertEquals(404, status("PUT", "/workflow/model/missing", "{\"name\": \"Review\"}"));
        assertEquals(404, status("DELETE", "/workflow/model/missing", null));
        assertEquals(404, status("POST", "/workflow/model/missing?_action=deploy", null));
    }
}
