/*
 * Exposes BPMN 2.0 XML process models kept in the Flowable repository as a collection with create,
 * read, update, delete and query, plus instance actions that deploy a model or list its
 * deployments, and a collection action that validates XML. Every handler first sets the Flowable
 * authenticated user from the request's security context, then works only through the engine's
 * RepositoryService. Model fields live on the model entity, the XML in its editor source, and an
 * optional map of extra resources, serialized as a JSON string, in its editor source extra.
 * toJsonValue builds the single response shape shared by create, read, update, delete and query.
 * Failures are returned as failed promises, never thrown to the caller.
 */
package org.braledex.openidm.workflow.activiti.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.flowable.common.engine.impl.identity.Authentication.setAuthenticatedUserId;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.fieldIfNotNull;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;
import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.openidm.workflow.activiti.impl.ActivitiUtil.toResourceException;
import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.util.io.StringStreamSource;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.impl.persistence.entity.ModelEntityImpl;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.DeploymentBuilder;
import org.flowable.engine.repository.ModelQuery;
import org.flowable.engine.repository.ProcessDefinition;
import org.braledex.api.annotations.Action;
import org.braledex.api.annotations.Actions;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Create;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.annotations.Update;
import org.braledex.api.enums.CreateMode;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SortKey;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.util.DateUtil;
import org.braledex.openidm.util.FileUtil;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.openidm.workflow.activiti.impl.api.DeployActionResponse;
import org.braledex.openidm.workflow.activiti.impl.api.Model;
import org.braledex.openidm.workflow.activiti.impl.api.ValidateBPMNActionRequest;
import org.braledex.openidm.workflow.activiti.impl.api.ValidateBPMNActionResponse;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * <p>A CollectionResourceProvider is a CREST API for storing BPMN 2.0 XML models
 * and for deploying them in Flowable. Model IDs correspond to Flowable IDs, diagrams
 * (.png images) are not stored.</p>
 */
@CollectionProvider(details = @Handler(
        id = "workflowModelService:0",
        title = "Workflow",
        description = "Manages BPMN 2.0 XML model resources, for deploying, displaying, and editing such models.",
        mvccSupported = false,
        resourceSchema = @Schema(fromType = Model.class)
))
public class ModelResource implements CollectionResourceProvider {
    // Used only when looking up a model's deployments fails, so that error is logged instead of
    // being returned.
    static final Logger logger = LoggerFactory.getLogger(ModelResource.class);

    // Token replaced in the template by a fresh UUID. replaceAll treats it as a regular
    // expression, but it has no special characters, so it matches literally.
    static final String UUID_REPLACE = ":uuid:";

    // Minimal BPMN document with one empty process, used when create gets no XML. The process id
    // starts with a letter, since an XML id may not start with a digit as a UUID may.
    static final String BPMN_XML_TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<definitions\n"
            + "    xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\"\n"
            + "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
            + "    xmlns:flowable=\"http://flowable.org/bpmn\"\n"
            + "    xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\"\n"
            + "    xmlns:omgdc=\"http://www.omg.org/spec/DD/20100524/DC\"\n"
            + "    xmlns:omgdi=\"http://www.omg.org/spec/DD/20100524/DI\"\n"
            + "    typeLanguage=\"http://www.w3.org/2001/XMLSchema\"\n"
            + "    expressionLanguage=\"http://www.w3.org/1999/XPath\"\n"
            + "    targetNamespace=\"http://www.flowable.org/processdef\">\n"
            + "  <process id=\"process_" + UUID_REPLACE + "\" />\n"
            + "</definitions>";

    // Action names are compared with request.getAction() and also named in the action annotations,
    // so the documented and handled names stay the same.
    static final String DEPLOY_ACTION = "deploy";

    static final String LIST_DEPLOYMENTS_ACTION = "list_deployments";

    static final String VALIDATE_BPMN_ACTION = "validate_bpmn";

    // Engine whose RepositoryService every handler fetches on each call; no other state is kept
    // between requests.
    private final ProcessEngine processEngine;

    // Passed unchanged as the deployment property deployAsFlowable5ProcessDefinition on every
    // deploy action.
    private final boolean deployOnlyLegacyProcessDefinitions;

    /**
     * Construct resource with process engine.
     * @param processEngine Non-null process engine.
     */
    public ModelResource(ProcessEngine processEngine, boolean deployOnlyLegacyProcessDefinitions) {
        // A null engine fails here at construction, so the handlers never check it.
        this.processEngine = Reject.checkNotNull(processEngine);
        this.deployOnlyLegacyProcessDefinitions = deployOnlyLegacyProcessDefinitions;
    }

    // Create validates everything before anything is written: a non-blank name, well-formed XML (a
    // template if none is given), a resource map of string values, and a version of at least one.
    // Only then does it save the model, followed by its XML and map.
    @Create(
            operationDescription = @Operation(
                    description =
                            "Creates a new model. "
                            + "Omitting the `bpmnXML` field will generate a template. "
                            + "Also see the `" + DEPLOY_ACTION + "` action.",
                    errorRefs = "frapi:common#/errors/badRequest"
            ),
            modes = CreateMode.ID_FROM_SERVER
    )
    @Override
    public Promise<ResourceResponse, ResourceException> createInstance(Context context,
            CreateRequest request) {
        try {
            // Flowable holds this id per thread, so it is set again on each request before any
            // repository call.
            setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

            RepositoryService repositoryService = processEngine.getRepositoryService();

            JsonValue requestContent = request.getContent();

            // Both a missing name and one made only of whitespace give a 400, for example "   ".
            if (!requestContent.isDefined("name")
                    || Strings.isBlank(requestContent.get("name").asString())) {
                return new BadRequestException("name field required").asPromise();
            }

            String bpmnXML = requestContent.get("bpmnXML").asString();

            // If bpmnXML is missing or blank in the request, we will automatically generate an XML template.
            if (Strings.isBlank(bpmnXML)) {
                // Every generated model gets its own process id, for example process_ followed by
                // a new random UUID, so two template models never share a process id.
                bpmnXML = BPMN_XML_TEMPLATE.replaceAll(UUID_REPLACE, UUID.randomUUID().toString());
            }
            BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();
            // Parsing happens before any save, so invalid XML leaves nothing in the repository;
            // the SAXException becomes the 400 below.
            bpmnXMLConverter.validateModel(new StringStreamSource(bpmnXML));

            // Stays null for an absent, JSON-null or empty map, and then no extra source is
            // written for the model.
            byte[] resourceMapBytes = null;

            JsonValue resourceMap = requestContent.get("resourceMap");

            // Allowed inputs are a missing or null field, or an object whose values are all
            // strings; an empty object is treated like no map. Any other type, such as an array or
            // a string, gives a 400.
            if (resourceMap.isMap()) {
                if (resourceMap.size() != 0) {
                    // Every value is checked before anything is encoded, so {"a":"x","b":1} is
                    // rejected as a whole.
                    for (JsonValue value : resourceMap) {
                        if (!value.isString()) {
                            return new BadRequestException("resourceMap values must be a string").asPromise();
                        }
                    }
                    // Encode resourceMap as bytes, for storing in Flowable
                    resourceMapBytes = JsonUtil.writeValueAsString(resourceMap).getBytes(UTF_8);
                }
            } else if (!resourceMap.isNull()) {
                return new BadRequestException("Optional resourceMap must be a JSON object").asPromise();
            }

            // Create the model now
            ModelEntityImpl model = (ModelEntityImpl) repositoryService.newModel();
            // Key and category are copied as given and may be null when the request omits them.
            model.setName(requestContent.get("name").asString());
            model.setKey(requestContent.get("key").asString());
            model.setCategory(requestContent.get("category").asString());
            // Default to version 1
            model.setVersion(requestContent.get("version").defaultTo(1).asInteger());

            // A version of zero or below is rejected before the save. The unsaved model object is
            // simply dropped, so nothing is persisted.
            if (model.getVersion() < 1) {
                return new BadRequestException("version field must have value greater than zero").asPromise();
            }

            // metaInfo is stored as a plain string; a nested JSON object here is not serialized.
            model.setMetaInfo(requestContent.get("metaInfo").asString());

            // The model is saved first so that it has the id the editor source calls below are
            // keyed on.
            repositoryService.saveModel(model);

            // Save BPMN 2.0 XML in its own store

            repositoryService.addModelEditorSource(model.getId(), bpmnXML.getBytes(UTF_8));

            // The extra source is written only when the map had entries, so an empty map leaves
            // the model without one.
            if (resourceMapBytes != null) {
                repositoryService.addModelEditorSourceExtra(model.getId(), resourceMapBytes);
            }

            // The response echoes the request's map value instead of reading the stored bytes
            // back.
            JsonValue responseContent = toJsonValue(model, bpmnXML, resourceMap);

            // The entity revision, as a string, becomes the response revision, and the id is the
            // one the engine assigned.
            return newResourceResponse(model.getId(), String.valueOf(model.getRevision()), responseContent).asPromise();
        } catch (SAXException ex) {
            // Only XML errors map to 400 with the parser's message; the same exception in update
            // maps the same way.
            return new BadRequestException("bpmnXML field contains invalid XML: "
                    + ex.getMessage(), ex).asPromise();
        } catch (Exception ex) {
            // Any other failure, including one from Flowable, is converted by toResourceException.
            return toResourceException(ex).asPromise();
        }
    }

    // Read returns the full representation, including the XML and map whenever they are stored.
    @Read(
            operationDescription = @Operation(
            description = "Reads a model.",
            errorRefs = "frapi:common#/errors/notFound"
    ))
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context,
            String resourceId, ReadRequest request) {
        try {
            setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

            RepositoryService repositoryService = processEngine.getRepositoryService();

            // An unknown id returns null here, which becomes a 404; the engine's not-found
            // exception is also mapped to 404 below.
            ModelEntityImpl model = (ModelEntityImpl) repositoryService.getModel(resourceId);
            if (model == null) {
                return new NotFoundException("Model not found with given ID").asPromise();
            }

            // A model saved without editor source, for example one created outside this resource,
            // is returned without a bpmnXML field.
            String bpmnXML = model.hasEditorSource()
                    ? new String(repositoryService.getModelEditorSource(model.getId()), UTF_8)
                    : null;

            JsonValue resourceMap = null;

            if (model.hasEditorSourceExtra()) {
                byte[] resourceMapBytes = repositoryService.getModelEditorSourceExtra(model.getId());
                // The map is stored as JSON text and parsed back into a JsonValue so the response
                // carries an object, not a string.
                resourceMap = JsonUtil.parseStringified(new String(resourceMapBytes, UTF_8));
            }

            JsonValue responseContent = toJsonValue(model, bpmnXML, resourceMap);

            return newResourceResponse(model.getId(), String.valueOf(model.getRevision()), responseContent).asPromise();
        } catch (FlowableObjectNotFoundException ex) {
            return new NotFoundException(ex.getMessage(), ex).asPromise();
        } catch (Exception ex) {
            return toResourceException(ex).asPromise();
        }
    }

    // Delete builds the same representation as read, then removes the model and returns what was
    // deleted.
    @Delete(
            operationDescription = @Operation(
            description = "Deletes a model.",
            errorRefs = "frapi:common#/errors/notFound"
    ))
    @Override
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context,
            String resourceId, DeleteRequest request) {
        try {
            setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

            RepositoryService repositoryService = processEngine.getRepositoryService();

            // The model is looked up first so a missing id gives 404 before anything is read or
            // deleted.
            ModelEntityImpl model = (ModelEntityImpl) repositoryService.getModel(resourceId);
            if (model == null) {
                return new NotFoundException("Model not found with given ID").asPromise();
            }

            String bpmnXML = model.hasEditorSource()
                    ? new String(repositoryService.getModelEditorSource(model.getId()), UTF_8)
                    : null;

            JsonValue resourceMap = null;

            if (model.hasEditorSourceExtra()) {
                byte[] resourceMapBytes = repositoryService.getModelEditorSourceExtra(model.getId());
                resourceMap = JsonUtil.parseStringified(new String(resourceMapBytes, UTF_8));
            }

            JsonValue responseContent = toJsonValue(model, bpmnXML, resourceMap);

            // Only initiate the deletion after generating the response, otherwise there is no model

            repositoryService.deleteModel(model.getId());

            // The returned revision is the one the model had just before deletion.
            return newResourceResponse(model.getId(), String.valueOf(model.getRevision()), responseContent).asPromise();
        } catch (FlowableObjectNotFoundException ex) {
            return new NotFoundException(ex.getMessage(), ex).asPromise();
        } catch (Exception ex) {
            return toResourceException(ex).asPromise();
        }
    }

    // Update replaces the whole model: name and bpmnXML are required, while key, category and
    // metaInfo become null when omitted and version falls back to 1. There is no revision check,
    // so a later update wins.
    @Update(
            operationDescription = @Operation(
            description = "Updates a model.",
            errorRefs = { "frapi:common#/errors/notFound", "frapi:common#/errors/badRequest" }
    ))
    @Override
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
            UpdateRequest request) {
        try {
            // Set before the lookup, like every other handler, so even the read is done as the
            // caller.
            setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

            RepositoryService repositoryService = processEngine.getRepositoryService();

            // The existing entity is changed in place and saved, so its id and creation time are
            // kept.
            ModelEntityImpl model = (ModelEntityImpl) repositoryService.getModel(resourceId);
            if (model == null) {
                return new NotFoundException("Model not found with given ID").asPromise();
            }

            JsonValue requestContent = request.getContent();

            // The same name rule as create: present and not blank.
            if (!requestContent.isDefined("name")
                    || Strings.isBlank(requestContent.get("name").asString())) {
                return new BadRequestException("name field required").asPromise();
            }

            // Must specify bpmnXML
            String bpmnXML = requestContent.isDefined("bpmnXML")
                    ? requestContent.get("bpmnXML").asString()
                    : null;
            if (Strings.isBlank(bpmnXML)) {
                return new BadRequestException("bpmnXML field is required").asPromise();
            }

            BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();
            // Validated before any field is changed, so invalid XML leaves the stored model
            // untouched.
            bpmnXMLConverter.validateModel(new StringStreamSource(bpmnXML));

            byte[] resourceMapBytes = null;

            JsonValue resourceMap = requestContent.get("resourceMap");

            // The same map rules as create, written as one combined condition: a non-empty object
            // is encoded, an empty object or null falls through with no bytes, and any other type
            // is rejected.
            if (resourceMap.isMap() && resourceMap.size() != 0) {
                for (JsonValue value : resourceMap) {
                    if (!value.isString()) {
                        return new BadRequestException("resourceMap values must be a string").asPromise();
                    }
                }
                // Encode resourceMap as bytes, for storing in Flowable
                resourceMapBytes = JsonUtil.writeValueAsString(resourceMap).getBytes(UTF_8);
            } else if (!resourceMap.isNull() && !resourceMap.isMap()) {
                // Reached for arrays, strings, numbers and booleans, since an empty object also
                // satisfies isMap.
                return new BadRequestException("Optional resourceMap must be a JSON object").asPromise();
            }

            // Setters run before the version check; if the version is rejected the changed entity
            // is discarded without a save.
            model.setName(requestContent.get("name").asString());
            model.setKey(requestContent.get("key").asString());
            model.setCategory(requestContent.get("category").asString());
            // Default to version 1
            model.setVersion(requestContent.get("version").defaultTo(1).asInteger());

            if (model.getVersion() < 1) {
                return new BadRequestException("version field must have value greater than zero").asPromise();
            }

            model.setMetaInfo(requestContent.get("metaInfo").asString());

            // When the request has no map, the model's reference to a stored one is cleared
            // before the save, which drops it; no null is written.
            if (resourceMapBytes == null) {
                model.setEditorSourceExtraValueId(null);
            }

            // The entity is saved before its sources so the cleared map reference below takes
            // effect in the same update.
            repositoryService.saveModel(model);

            // The XML is always rewritten on update, since the request must include it.
            repositoryService.addModelEditorSource(model.getId(), bpmnXML.getBytes(UTF_8));

            if (resourceMapBytes != null) {
                // Writes the new map; with no map, the reference cleared before the save already
                // removed the old one.
                repositoryService.addModelEditorSourceExtra(model.getId(), resourceMapBytes);
            }

            // As in create, the response shows the request's map, not what is stored.
            JsonValue responseContent = toJsonValue(model, bpmnXML, resourceMap);

            return newResourceResponse(model.getId(), String.valueOf(model.getRevision()), responseContent).asPromise();
        } catch (SAXException ex) {
            return new BadRequestException("bpmnXML field contains invalid XML: "
                    + ex.getMessage(), ex).asPromise();
        } catch (FlowableObjectNotFoundException ex) {
            return new NotFoundException(ex.getMessage(), ex).asPromise();
        } catch (Exception ex) {
            return toResourceException(ex).asPromise();
        }
    }

    // Instance actions on one model: deploy pushes its XML and map resources into Flowable, and
    // list_deployments finds earlier deployments of the same content.
    @Actions({
            @Action(
                    operationDescription = @Operation(
                    description = "Deploys a model and creates associated Process Definitions. "
                            + "Existing Process Definition IDs will be returned if duplicate model detected. "
                            + "See `workflow/processdefinition` endpoints.",
                    errorRefs = { "frapi:common#/errors/notFound", "frapi:common#/errors/badRequest" }
            ),
                    name = DEPLOY_ACTION,
                    response = @Schema(fromType = DeployActionResponse.class)
            ),
            @Action(
                    operationDescription = @Operation(
                    description = "Lists Process Definition IDs for model deployments.",
                    errorRefs = { "frapi:common#/errors/notFound", "frapi:common#/errors/badRequest" }
            ),
                    name = LIST_DEPLOYMENTS_ACTION,
                    response = @Schema(fromType = DeployActionResponse.class)
            )
    })
    @Override
    public Promise<ActionResponse, ResourceException> actionInstance(Context context,
            String resourceId, ActionRequest request) {
        try {

            setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

            RepositoryService repositoryService = processEngine.getRepositoryService();

            // Both actions need an existing model, so an unknown id gives 404 before the action
            // name is even checked.
            ModelEntityImpl model = (ModelEntityImpl) repositoryService.getModel(resourceId);
            if (model == null) {
                return new NotFoundException("Model not found with given ID").asPromise();
            }

            if (DEPLOY_ACTION.equals(request.getAction())) {

                // Deploying a model with no stored XML is treated as a server-side error, not a
                // bad request.
                if (!model.hasEditorSource()) {
                    return new InternalServerErrorException("Model is missing BPMN 2.0 XML").asPromise();
                }

                byte[] bpmnXMLBytes = repositoryService.getModelEditorSource(model.getId());

                // The same file name is built again in getDeployedProcessDefinitionIDs, which is
                // how a deployment is later recognized as belonging to this model.
                String filename = buildBPMNFilename(model);

                // With duplicate filtering, Flowable returns the earlier deployment when the name
                // and resources are unchanged, so repeated deploys report the existing process
                // definition ids.
                DeploymentBuilder builder = repositoryService.createDeployment()
                        .enableDuplicateFiltering()
                        .name(model.getName())
                        .deploymentProperty("deployAsFlowable5ProcessDefinition", deployOnlyLegacyProcessDefinitions)
                        .addBytes(filename, bpmnXMLBytes);

                if (model.hasEditorSourceExtra()) {
                    byte[] resourceMapBytes = repositoryService.getModelEditorSourceExtra(model.getId());
                    JsonValue resourceMap = JsonUtil.parseStringified(new String(resourceMapBytes, UTF_8));
                    if (resourceMap.isMap() && resourceMap.size() != 0) {
                        // Each map entry becomes one more deployment resource, with the key as its
                        // resource name and the value as its text.
                        resourceMap.asMap(String.class).forEach(builder::addString);
                    }
                }

                // Apply changes to Flowable
                String deploymentId = builder.deploy().getId();

                // Return the list of process definition IDs for the created Deployment
                List<ProcessDefinition> processDefinitions = processEngine.getRepositoryService()
                        .createProcessDefinitionQuery().deploymentId(deploymentId).list();
                // Only the definitions of this one deployment are returned, not the ones from
                // earlier deployments of the model.
                List<String> processDefinitionIDs = processDefinitions.stream().
                        map(ProcessDefinition::getId).collect(Collectors.toUnmodifiableList());

                // Response shape: {"processDefinitionIDs": [ ... ]}, which is empty when the
                // deployment has no process definitions.
                JsonValue responseContent = json(object(field("processDefinitionIDs", processDefinitionIDs)));

                return newActionResponse(responseContent).asPromise();
            } else if (LIST_DEPLOYMENTS_ACTION.equals(request.getAction())) {
                // Matches deployments by name and content instead of by a stored link; see
                // getDeployedProcessDefinitionIDs.
                List<String> processDefinitionIDs = getDeployedProcessDefinitionIDs(model);

                JsonValue responseContent = json(object(field("processDefinitionIDs", processDefinitionIDs)));

                return newActionResponse(responseContent).asPromise();
            } else {
                // Any other action name on an existing model gives 400.
                return new BadRequestException("Unknown action").asPromise();
            }
        } catch (Exception ex) {
            return toResourceException(ex).asPromise();
        }
    }

    // Collection action that checks XML without storing anything and reports the result in the
    // response body.
    @Actions({
            @Action(
                    operationDescription = @Operation(
                    description = "Validates a BPMN 2.0 XML file.",
                    errorRefs = "frapi:common#/errors/badRequest"
            ),
                    name = VALIDATE_BPMN_ACTION,
                    request = @Schema(fromType = ValidateBPMNActionRequest.class),
                    response = @Schema(fromType = ValidateBPMNActionResponse.class)
            )
    })
    @Override
    public Promise<ActionResponse, ResourceException> actionCollection(Context context,
            ActionRequest request) {
        try {
            setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

            if (VALIDATE_BPMN_ACTION.equals(request.getAction())) {

                String bpmnXML = request.getContent().get("bpmnXML").asString();

                // Only a blank or missing field is an error; invalid XML itself is reported in a
                // successful response.
                if (Strings.isBlank(bpmnXML)) {
                    return new BadRequestException("bpmnXML field required").asPromise();
                }

                String validationMessage = null;

                // The SAXException is caught here so invalid XML gives {"valid": false, "message":
                // ...} with success; other exceptions still reach the outer catch.
                try {
                    BpmnXMLConverter bpmnXMLConverter = new BpmnXMLConverter();
                    bpmnXMLConverter.validateModel(new StringStreamSource(bpmnXML));
                } catch (SAXException ex) {
                    validationMessage = ex.getMessage();
                }

                // valid is true exactly when no validation message was captured, and message stays
                // null for valid XML.
                JsonValue responseContent = json(object(field("valid", Strings.isBlank(validationMessage)),
                        field("message", validationMessage)));

                return newActionResponse(responseContent).asPromise();
            } else {
                return new BadRequestException("Unknown action").asPromise();
            }
        } catch (Exception ex) {
            return toResourceException(ex).asPromise();
        }
    }

    // Query loads every model, builds its JSON, applies the filter and sort in memory, then cuts
    // one page using a numeric cookie.
    @Query(
            operationDescription = @Operation(
                    description = "Queries the existing models. `\"bpmnXML\"` and `\"resourceMap\"` fields "
                            + "are omitted from results by default.",
                    errorRefs = "frapi:common#/errors/badRequest"
    ),
            type = QueryType.FILTER
    )
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(Context context,
                                                                     QueryRequest request,
                                                                     QueryResourceHandler handler) {
        try {
            setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

            // A request without a filter matches every model.
            QueryFilter<JsonPointer> queryFilter = request.getQueryFilter();

            if (null == queryFilter) {
                queryFilter = QueryFilter.alwaysTrue();
            }

            // Without sort keys the results are ordered by _id ascending, so paging across
            // requests sees a stable order.
            List<SortKey> sortKeys = request.getSortKeys();

            if (sortKeys.isEmpty()) {
                sortKeys.add(SortKey.ascendingOrder("_id"));
            }

            // XML and map sources are read per model only when they are listed in the requested
            // fields. A filter on bpmnXML or resourceMap therefore sees those fields only when
            // they are also requested.
            boolean includeBpmnXML = request.getFields().contains(ptr("bpmnXML"));
            boolean includeResourceMap = request.getFields().contains(ptr("resourceMap"));

            List<JsonValue> results = new ArrayList<>();

            RepositoryService repositoryService = processEngine.getRepositoryService();

            ModelQuery modelQuery = repositoryService.createModelQuery();
            // No filtering is pushed to the engine; every model is fetched, and cost grows with
            // the total number of models.
            List<org.flowable.engine.repository.Model> models = modelQuery.list();

            for (org.flowable.engine.repository.Model item : models) {
                final ModelEntityImpl model = (ModelEntityImpl) item;

                String bpmnXML = includeBpmnXML && model.hasEditorSource()
                        ? new String(repositoryService.getModelEditorSource(model.getId()), UTF_8)
                        : null;

                JsonValue resourceMap = null;

                if (includeResourceMap && model.hasEditorSourceExtra()) {
                    byte[] resourceMapBytes = repositoryService.getModelEditorSourceExtra(model.getId());
                    resourceMap = JsonUtil.parseStringified(new String(resourceMapBytes, UTF_8));
                }

                JsonValue responseContent = toJsonValue(model, bpmnXML, resourceMap);

                // The filter runs against the same JSON that is returned, so field names such as
                // _id and createTime follow toJsonValue.
                if (queryFilter.accept(jsonValueFilterVisitor(), responseContent)) {
                    results.add(responseContent);
                }
            }

            // Sort the results before paging

            results.sort(JsonUtil.getComparator(sortKeys));

            // A page size of zero or below returns everything in one page; for an empty result
            // that size is 0, and the next cookie comes out null.
            int pageSize = request.getPageSize();
            if (pageSize < 1) {
                // Paging not used, will return all in one page
                pageSize = results.size();
            }

            String pagedResultsCookie = request.getPagedResultsCookie();

            // A missing or non-numeric cookie such as "abc" starts from the first result.
            if (Strings.isBlank(pagedResultsCookie) || !pagedResultsCookie.matches("\\d+")) {
                pagedResultsCookie = "0";
            }

            // The cookie is the decimal start index of the next page, and the request offset is
            // added to it. For 25 results, page size 10, offset 0 and cookie "10", rows 10 to 19
            // are returned and the next cookie is "20". A start past the end gives an empty page.
            int fromIndex = Math.min(request.getPagedResultsOffset() + Integer.parseInt(pagedResultsCookie),
                    results.size());

            // The end is clamped to the result count, so the last page may be shorter, for example
            // 5 rows for 25 results at page size 10.
            List<JsonValue> pageOfResults = results.subList(fromIndex,
                    Math.min(fromIndex + pageSize, results.size()));

            // The cookie is null once the page reaches the end: for 25 results, page size 10 and
            // start 20, 30 >= 25 gives null.
            String newPageCookie = fromIndex + pageSize >= results.size()
                    ? null
                    : Integer.toString(fromIndex + pageSize);

            // Each row's _id and _rev become the response id and revision for the handler.
            pageOfResults.forEach(result ->
                    handler.handleResource(
                            newResourceResponse(
                                    result.get("_id").asString(),
                                    result.get("_rev").asString(),
                                    json(result))));

            // The total is the exact number of models that passed the filter, before paging.
            return newQueryResponse(newPageCookie, CountPolicy.EXACT, results.size()).asPromise();
        } catch (Exception ex) {
            return toResourceException(ex).asPromise();
        }
    }

    /**
     * Builds the BPMN 2.0 XML model file name from the given model entity.
     * @param model the model, non-null
     * @return BPMN XML file name
     */
    static String buildBPMNFilename(org.flowable.engine.repository.Model model) {
        // Runs of whitespace become one underscore, for example "My  Process" gives
        // My_Process.bpmn20.xml.
        return model.getName().replaceAll("\\s+", "_") + ".bpmn20.xml";
    }

    /**
     * Returns the list of process definition IDs for the model deployments.
     * @param model the model, non-null
     * @return the list of process definition IDs for the model deployments, empty if not deployed or invalid model
     */
    private List<String> getDeployedProcessDefinitionIDs(ModelEntityImpl model) {
        // Check the model has BPMN 2.0 XML

        if (!model.hasEditorSource()) {
            // A model without XML cannot have been deployed by the deploy action, so no ids are
            // reported.
            return Collections.emptyList();
        }

        RepositoryService repositoryService = processEngine.getRepositoryService();

        // The stored XML is the text every candidate deployment's primary resource must equal.
        String bpmnXML = new String(repositoryService.getModelEditorSource(model.getId()), UTF_8);

        JsonValue resourceMap = null;

        if (model.hasEditorSourceExtra()) {
            byte[] resourceMapBytes = repositoryService.getModelEditorSourceExtra(model.getId());
            resourceMap = JsonUtil.parseStringified(new String(resourceMapBytes, UTF_8));
        }

        // Blank stored XML also gives an empty list, even though the map was already read.
        if (Strings.isBlank(bpmnXML)) {
            return Collections.emptyList();
        }

        try {
            // Check which deployments are associated with the model
            // We do this by checking for the same name and the same contents

            String bpmnResourceName = buildBPMNFilename(model);

            // One match is needed for the XML and one for each map entry; a map with two entries
            // needs three.
            int expectedMatchCount = resourceMap != null ? 1 + resourceMap.size() : 1;
            List<String> processDefinitionIDs = new ArrayList<>();

            // Find the deployments, by model name, that have all expected resources and return the ID of the process def

            List<Deployment> deployments = repositoryService.createDeploymentQuery()
                    .deploymentName(model.getName())
                    .list();

            // Candidates are deployments with the same name as the model. Their process
            // definitions are listed only when the BPMN text and every map value equal the stored
            // ones exactly. Any difference in whitespace counts as not equal, and a candidate that
            // lacks one of the resources is skipped.
            deploymentLoop:
            for (Deployment deployment : deployments) {
                // Resource names are checked first so content is read only from deployments that
                // could match.
                List<String> deployedResourceNames = repositoryService.getDeploymentResourceNames(deployment.getId());

                // A same-named deployment without this model's file name is skipped.
                if (!deployedResourceNames.contains(bpmnResourceName)) {
                    continue;
                }

                if (resourceMap != null) {
                    // Check the resource map keys also exist
                    for (String resourceName : resourceMap.keys()) {
                        // A missing map resource rules the deployment out and moves on to the next
                        // candidate.
                        if (!deployedResourceNames.contains(resourceName)) {
                            continue deploymentLoop;
                        }
                    }
                }

                // Counts the resources whose text equals the stored text for this candidate.
                int matchCount = 0;

                try (InputStream is = repositoryService.getResourceAsStream(deployment.getId(),
                        bpmnResourceName)) {
                    // The whole resource is read as text and compared exactly with the stored XML.
                    if (bpmnXML.equals(FileUtil.readStream(is))) {
                        ++matchCount;
                    } else {
                        // Definitely not the same primary resource, not a possible deployment for the model
                        continue;
                    }
                }
                if (resourceMap != null) {
                    for (Map.Entry<String, String> entry : resourceMap.asMap(String.class).entrySet()) {
                        try (InputStream is = repositoryService.getResourceAsStream(deployment.getId(),
                                entry.getKey())) {
                            // Each map value must equal the deployed resource text exactly, or the
                            // candidate is dropped.
                            if (entry.getValue().equals(FileUtil.readStream(is))) {
                                ++matchCount;
                            } else {
                                // Definitely not same, keep searching
                                continue deploymentLoop;
                            }
                        }
                    }
                }

                // Definitely all the same resources and all the same contents, that's a complete deployment match

                if (expectedMatchCount == matchCount) {
                    // Add the new process definition(s) for this deployment
                    List<ProcessDefinition> processDefinitions = repositoryService.createProcessDefinitionQuery()
                            .deploymentId(deployment.getId()).list();
                    // Every definition of each fully matching deployment is added, so several
                    // matching deployments add several ids.
                    processDefinitions.forEach(def -> processDefinitionIDs.add(def.getId()));
                }
            }

            // Deployments are visited in the order the query returned them, and their ids are
            // listed in that order.
            return processDefinitionIDs;
        } catch (Exception e) {
            // Log the exception, don't show any deployed process definition IDs
            logger.warn("Unexpected error for model ID = " + model.getId(), e);
            // Any failure while reading deployments yields an empty list instead of an error
            // response.
            return Collections.emptyList();
        }
    }

    /**
     * Converts the model, and optional BPMN 2.0 XML and resource map, into a JSON structure
     * that conforms to the Model CREST schema resource type.
     *
     * @param model Non-null model
     * @param bpmnXML Optional BPMN 2.0 XML
     * @param resourceMap Optional resource map
     * @return JSON representation of model
     */
    private JsonValue toJsonValue(ModelEntityImpl model, String bpmnXML, JsonValue resourceMap) {
        // A null model fails at once here rather than partway through building the JSON.
        Reject.checkNotNull(model);

        DateUtil dateUtil = DateUtil.getDateUtil();

        // Fields with null values, such as an absent key, are still emitted; only bpmnXML and
        // resourceMap are dropped when null, and the two timestamps are formatted as UTC.
        return json(object(
                field("_id", model.getId()),
                field("_rev", String.valueOf(model.getRevision())),
                field("name", model.getName()),
                field("key", model.getKey()),
                field("category", model.getCategory()),
                field("createTime", dateUtil.formatDateTimeUTC(model.getCreateTime())),
                field("lastUpdateTime", dateUtil.formatDateTimeUTC(model.getLastUpdateTime())),
                field("version", model.getVersion()),
                field("metaInfo", model.getMetaInfo()),
                fieldIfNotNull("bpmnXML", bpmnXML),
                fieldIfNotNull("resourceMap", resourceMap)
        ));
    }
}
