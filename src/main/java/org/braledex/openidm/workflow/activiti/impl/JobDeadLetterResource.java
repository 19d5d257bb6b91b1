/*
 * Serves the engine's dead-letter jobs as a collection: a job can be read, deleted, queried, sent
 * back for execution with a retry count, or asked for its exception stack trace. Each handler sets
 * the engine's authenticated user id from the request's SecurityContext, then calls the
 * ManagementService of the single shared ProcessEngine, and builds job JSON with
 * JobResource.toJsonValue. Results and errors both come back as already-completed promises. The
 * engine's object-not-found exception becomes a NotFoundException where it is caught, and any
 * other exception goes through toResourceException. A query passes through three steps in a fixed
 * order: optional filters from the additional parameters, then sort keys, then paging through
 * getListPage.
 */
package org.braledex.openidm.workflow.activiti.impl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;
import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.openidm.util.DateUtil.getDateUtil;
import static org.braledex.openidm.workflow.activiti.impl.ActivitiUtil.getListPage;
import static org.braledex.openidm.workflow.activiti.impl.ActivitiUtil.toResourceException;
import static org.braledex.openidm.workflow.activiti.impl.JobResource.toJsonValue;
import static org.braledex.util.Reject.checkNotNull;
import static org.braledex.util.query.QueryFilter.alwaysTrue;

import java.util.Map;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.engine.ManagementService;
import org.flowable.engine.ProcessEngine;
import org.flowable.job.api.DeadLetterJobQuery;
import org.braledex.api.annotations.Action;
import org.braledex.api.annotations.Actions;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Parameter;
import org.braledex.api.annotations.Queries;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.workflow.activiti.impl.api.GenericActionResponse;
import org.braledex.openidm.workflow.activiti.impl.api.Job;
import org.braledex.openidm.workflow.activiti.impl.api.JobStacktraceActionResponse;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.Strings;
import org.braledex.util.promise.Promise;

/**
 * A {@link CollectionResourceProvider} to request access to deadletter jobs
 *
 */
@CollectionProvider(details = @Handler(
        id = "workflowJobDeadLetterService:0",
        title = "Workflow",
        description = "Manages workflow Jobs that are in the _dead-letter_ state.",
        resourceSchema = @Schema(fromType = Job.class),
        mvccSupported = false))
public class JobDeadLetterResource implements CollectionResourceProvider {
    // Action names used twice: in the @Action annotations that describe the API, and in the string
    // comparisons in actionInstance that pick the branch to run.
    final static String EXECUTE_ACTION = "execute";
    final static String STACKTRACE_ACTION = "stacktrace";

    // Retry count given to a job moved out of dead-letter when the request has no usable "retries"
    // parameter. It matches the defaultValue "3" declared in the execute action's annotation.
    private static final int DEFAULT_RETRIES = 3;

    // Set once in the constructor and never null after it, so no handler checks it before use.
    private final ProcessEngine processEngine;


    // checkNotNull rejects a null engine here, at construction, rather than letting it fail later
    // inside a request.
    public JobDeadLetterResource(ProcessEngine processEngine) {
        this.processEngine = checkNotNull(processEngine);
    }

    /**
     * Resource providing access to deadletter jobs.<br />
     * Supports the actions: execute, stacktrace
     *
     * @param context Context of the request
     * @param resourceId Id of the deadletter job to act on
     * @param request ActionRequest received through the router
     * @return The actionResponse containing the result of the action
     * @see ManagementService
     */
    @Actions({
            // These annotations only describe the actions for API documentation. The actual
            // dispatch is the string comparison in the method body.
            @Action(
                    name = EXECUTE_ACTION,
                    operationDescription =
                            @Operation(
                                    parameters = @Parameter(
                                            name = "retries",
                                            description = "Retries",
                                            defaultValue = "3",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false,
                                            type = "integer"),
                                            description =
                                                    "Execute dead-letter Job. " +
                                                            "If successful, it will run as a normal Job.",
                                            errorRefs="frapi:common#/errors/notFound")
                    ,
                    response = @Schema(
                            fromType = GenericActionResponse.class)),
            @Action(
                    name = STACKTRACE_ACTION,
                    operationDescription =
                            @Operation(
                                    description = "Displays the stacktrace for a dead-letter Job that " +
                                        "triggered an exception.",
                                    errorRefs="frapi:common#/errors/notFound"),
                    response =
                            @Schema(
                                    fromType = JobStacktraceActionResponse.class))
    })
    @Override
    public Promise<ActionResponse, ResourceException> actionInstance(Context context,
            String resourceId,
            ActionRequest request) {

        // Everything sits inside the try so that any exception, including a bad retries value,
        // becomes a failed promise and is never thrown to the router.
        try {
            // The user id goes into the engine's thread-bound Authentication before any engine
            // call, so the engine links the operation to the caller.
            Authentication.setAuthenticatedUserId(context.asContext(SecurityContext.class)
                    .getAuthenticationId());
            final ManagementService managementService = processEngine.getManagementService();
            // The constant is on the left of equals, so a null action name matches neither branch
            // and ends in the BadRequestException below.
            if (EXECUTE_ACTION.equals(request.getAction())) {
                int retries = DEFAULT_RETRIES;
                // An absent, empty or whitespace-only parameter keeps DEFAULT_RETRIES; for example
                // "retries=5" gives 5, and a missing parameter gives 3.
                final String retriesParam = request.getAdditionalParameter("retries");
                if (!Strings.isBlank(retriesParam)) {
                    // A non-numeric value such as "abc" makes parseInt throw
                    // NumberFormatException, which the generic catch turns through
                    // toResourceException. Negative or zero values are passed on unchanged.
                    retries = Integer.parseInt(retriesParam);
                }
                // Moves the job from the dead-letter store back to the executable jobs with the
                // given retry count. An unknown id that the engine reports with
                // FlowableObjectNotFoundException becomes a 404 in the first catch.
                managementService.moveDeadLetterJobToExecutableJob(resourceId, retries);
                // The body only confirms the action, e.g. {"actionCompleted":"execute"}; it does
                // not include the moved job.
                final JsonValue responseContent =
                        json(object(field("actionCompleted", EXECUTE_ACTION)));
                return newActionResponse(responseContent).asPromise();
            } else if (STACKTRACE_ACTION.equals(request.getAction())) {
                // Reads the stored exception trace for the job, which comes back under the single
                // field "stacktrace".
                final String stacktrace =
                        managementService.getDeadLetterJobExceptionStacktrace(resourceId);
                final JsonValue responseContent =
                        json(object(field("stacktrace", stacktrace)));
                return newActionResponse(responseContent).asPromise();
            }
            // Reached for any action name other than the two constants, including null.
            return new BadRequestException("Unknown action").asPromise();
        } catch (FlowableObjectNotFoundException ex) {
            // Keeps the engine's message and the original exception as cause, so the 404 shows why
            // the lookup failed.
            return new NotFoundException(ex.getMessage(), ex).asPromise();
        } catch (Exception ex) {
            // Every other failure, such as a parse error or an engine error, is left to
            // toResourceException to map.
            return toResourceException(ex).asPromise();
        }
    }

    /**
     * Resource providing access to deadletter jobs.<br />
     * Supports only the GET operation for now
     *
     * @param context Context of the request
     * @param resourceId Id of the deadletter job to retrieve
     * @return The resourceResponse containing the requested deadletter job
     * @see ManagementService
     */
    @Override
    @Read(operationDescription = @Operation(
            description = "Reads a dead-letter Job.",
            errorRefs="frapi:common#/errors/notFound"))
    public Promise<ResourceResponse, ResourceException> readInstance(Context context,
            String resourceId,
            ReadRequest request) {

        try {
            Authentication.setAuthenticatedUserId(context.asContext(SecurityContext.class)
                    .getAuthenticationId());
            // Looks the id up only among dead-letter jobs, so the id of a job that is still
            // executable or timed is not found here.
            final org.flowable.job.api.Job job = processEngine.getManagementService()
                    .createDeadLetterJobQuery().jobId(resourceId)
                    .singleResult();
            // singleResult gives null when nothing matches, and that case is answered with a fixed
            // 404 message rather than an exception.
            if (job == null) {
                return new NotFoundException("Job not found with given ID").asPromise();
            }
            // Revision is null because the provider declares mvccSupported = false and jobs carry
            // no version here.
            return newResourceResponse(job.getId(), null, toJsonValue(job)).asPromise();
        } catch (FlowableObjectNotFoundException ex) {
            return new NotFoundException(ex.getMessage(), ex).asPromise();
        } catch (Exception ex) {
            return toResourceException(ex).asPromise();
        }
    }

    /**
     * Resource providing ability to delete a deadletter job. <br />
     *
     * @param context Context of the request
     * @param resourceId Id of the deadletter job to delete
     * @param request DeleteRequest to delete the resources
     * @return The resourceResponse containing the deleted job JSON.
     * @see ManagementService
     */
    @Delete(operationDescription = @Operation(
            description = "Deletes a dead-letter Job.",
            errorRefs="frapi:common#/errors/notFound"))
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context,
            String resourceId,
            DeleteRequest request) {

        try {
            Authentication.setAuthenticatedUserId(context.asContext(SecurityContext.class)
                    .getAuthenticationId());
            // Looks the job up before deleting, so an unknown id gets a 404 without a delete call
            // and the job's JSON can still be built for the response.
            final org.flowable.job.api.Job job = processEngine.getManagementService()
                    .createDeadLetterJobQuery().jobId(resourceId)
                    .singleResult();
            if (job == null) {
                return new NotFoundException("Job not found with given ID").asPromise();
            }
            // Deletion happens after the lookup, so the response below shows the job as it was
            // before it was removed.
            processEngine.getManagementService().deleteDeadLetterJob(resourceId);
            // Built from the job object fetched before the delete, which is why the job can still
            // be rendered after it is gone from the store.
            return newResourceResponse(job.getId(), null, toJsonValue(job)).asPromise();
        } catch (FlowableObjectNotFoundException ex) {
            return new NotFoundException(ex.getMessage(), ex).asPromise();
        } catch (Exception ex) {
            return toResourceException(ex).asPromise();
        }
    }

    /**
     * Resource providing access to deadletter jobs queries. <br />
     * Supports the filtered-query query id and the always-true queryFilter
     *
     * @param context Context of the request
     * @param request QueryRequest to query the resources
     * @param handler deadletter job handler
     * @return The queryResponse containing the requested deadletter jobs
     * @see ManagementService
     */
    @Queries({
            // The first query type is the "filtered-query" id with optional filter parameters; the
            // second is the filter form, which accepts only the always-true filter, as checked in
            // the body.
            @Query(
                    operationDescription =
                            @Operation(
                                    parameters = {
                                            @Parameter(
                                                    name = "jobId",
                                                    description = "Job ID",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "string"),
                                            @Parameter(
                                                    name = "processDefinitionId",
                                                    description = "Process Definition ID",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "string"),
                                            @Parameter(
                                                    name = "processInstanceId",
                                                    description = "Process Instance ID",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "string"),
                                            @Parameter(
                                                    name = "executionId",
                                                    description = "Execution ID",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "string"),
                                            @Parameter(
                                                    name = "timersOnly",
                                                    description = "Timer jobs only when `true`",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "boolean"),
                                            @Parameter(
                                                    name = "messagesOnly",
                                                    description = "Message jobs only when `true`",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "boolean"),
                                            @Parameter(
                                                    name = "withException",
                                                    description = "Jobs with exceptions when `true`",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "boolean"),
                                            @Parameter(
                                                    name = "exceptionMessage",
                                                    description = "Exception Message",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "string"),
                                            @Parameter(
                                                    name = "dueAfter",
                                                    description = "Due After (ISO 8601 Date-Time)",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "string"),
                                            @Parameter(
                                                    name = "dueBefore",
                                                    description = "Due Before (ISO 8601 Date-Time)",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "string"),
                                            @Parameter(
                                                    name = "_sortKeys",
                                                    description = "Sort Keys (comma delimited)",
                                                    source = ParameterSource.ADDITIONAL,
                                                    required = false,
                                                    type = "string",
                                                    enumValues = {
                                                            "jobId",
                                                            "processInstanceId",
                                                            "dueDate",
                                                            "executionId",
                                                            "retries"},
                                                    enumTitles = {
                                                            "Job ID",
                                                            "Process Instance ID",
                                                            "Due Date",
                                                            "Execution ID",
                                                            "Retries"})},
                                    description =
                                            "Preforms a `filtered-query` on dead-letter Jobs. Cannot " +
                                                    "combine `timersOnly=true` with `messagesOnly=true` in the" +
                                                    " same query.",
                                    errorRefs="frapi:common#/errors/badRequest"),
                    type = QueryType.ID,
                    id = "filtered-query"),
            @Query(
                    operationDescription =
                            @Operation(
                                    description = "Queries dead-letter Jobs. Only `_queryFilter=true` " +
                                            "supported.",
                                    errorRefs="frapi:common#/errors/badRequest"),
                    type = QueryType.FILTER)
    })
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(Context context,
            QueryRequest request,
            QueryResourceHandler handler) {

        try {
            // A request is refused only when both checks fail. "_queryId=filtered-query" passes,
            // "_queryFilter=true" passes, but a filter such as jobId eq "x" with no query id is
            // rejected.
            if (!"filtered-query".equals(request.getQueryId())
                    && !alwaysTrue().equals(request.getQueryFilter())) {
                return new BadRequestException("Unknown query-id").asPromise();
            }

            // Authentication is set only after the query form has been accepted, so rejected
            // requests never touch the engine.
            Authentication.setAuthenticatedUserId(context.asContext(SecurityContext.class)
                    .getAuthenticationId());
            final DeadLetterJobQuery query = processEngine
                    .getManagementService().createDeadLetterJobQuery();
            // Additional parameters become filters only for "filtered-query"; with the always-true
            // filter they are not read, and every dead-letter job can match.
            if ("filtered-query".equals(request.getQueryId())) {
                setQueryParams(query, request);
            }
            // Sort keys apply to both query forms and must be set before getListPage runs the
            // query.
            setSortKeys(query, request);
            // getListPage applies the request's paging to the built query, and each job on the
            // page is sent to the handler one at a time.
            for (org.flowable.job.api.Job job : getListPage(query, request)) {
                handler.handleResource(
                        newResourceResponse(job.getId(), null, toJsonValue(job)));
            }
            // The response is built with no arguments, so it carries no paging cookie or result
            // count of its own.
            return newQueryResponse().asPromise();
        } catch (Exception ex) {
            // This catch also receives the BadRequestException thrown by setQueryParams or
            // setSortKeys. Unlike the other handlers, there is no separate not-found case here.
            return toResourceException(ex).asPromise();
        }
    }

    // Turns each additional parameter into a filter on the query; filters add up, so the query
    // matches jobs that meet all of them. Any key not listed, even an unrelated one, ends the
    // query with a BadRequestException.
    private void setQueryParams(DeadLetterJobQuery query, QueryRequest request)
            throws BadRequestException {

        // Parameters come from a map, so each key appears at most once and the order they are
        // applied in does not change the result.
        for (Map.Entry<String, String> param : request.getAdditionalParameters().entrySet()) {
            switch (param.getKey()) {
            case "jobId":
                query.jobId(param.getValue());
                break;
            case "processDefinitionId":
                query.processDefinitionId(param.getValue());
                break;
            case "processInstanceId":
                query.processInstanceId(param.getValue());
                break;
            case "executionId":
                query.executionId(param.getValue());
                break;
            // Boolean.parseBoolean treats only "true", in any letter case, as set; "false", "1" or
            // "yes" leave the query unchanged instead of causing an error.
            case "timersOnly":
                if (Boolean.parseBoolean(param.getValue())) {
                    query.timers();
                }
                break;
            case "messagesOnly":
                if (Boolean.parseBoolean(param.getValue())) {
                    query.messages();
                }
                break;
            case "withException":
                // withException narrows the query to jobs that have a recorded exception; a false
                // value adds no filter at all.
                if (Boolean.parseBoolean(param.getValue())) {
                    query.withException();
                }
                break;
            case "exceptionMessage":
                query.exceptionMessage(param.getValue());
                break;
            // dueBefore maps to a strict "lower than" bound on the due date, so "dueBefore=X"
            // keeps jobs whose due date is earlier than X. The text is first parsed by parseIfDate
            // and then turned into a Date by toDate.
            case "dueBefore":
                query.duedateLowerThan(getDateUtil().toDate(
                        getDateUtil().parseIfDate(param.getValue())));
                break;
            // dueAfter maps to a strict "higher than" bound; giving both dueAfter and dueBefore
            // keeps only jobs whose due date lies between the two instants.
            case "dueAfter":
                query.duedateHigherThan(getDateUtil().toDate(
                        getDateUtil().parseIfDate(param.getValue())));
                break;
            // Also catches keys that exist in the API but are misspelled or in a different letter
            // case, since the match on the key is exact.
            default:
                throw new BadRequestException("Query key: " + param.getKey() +
                        " is not supported");
            }
        }
    }

    // Adds one engine ordering per sort key, in the order the keys were given, so the first key is
    // the main sort and later keys break ties.
    private void setSortKeys(DeadLetterJobQuery query, QueryRequest request)
            throws BadRequestException {

        for (SortKey key : request.getSortKeys()) {
            // Keys with a null or empty field are skipped rather than rejected.
            if (key.getField() != null && !key.getField().isEmpty()) {
                // The field is a JSON pointer whose text starts with "/", so dropping the first
                // character turns "/jobId" into "jobId". A nested pointer such as "/a/b" becomes
                // "a/b", matches no case, and is rejected.
                final String field = key.getField().toString().substring(1);
                switch (field) {
                case "jobId":
                    query.orderByJobId();
                    break;
                // "_id" is accepted as another name for the job id, so the generic resource-id
                // sort key also works on this collection.
                case "_id":
                    query.orderByJobId();
                    break;
                case "processInstanceId":
                    query.orderByProcessInstanceId();
                    break;
                case "dueDate":
                    query.orderByJobDuedate();
                    break;
                case "executionId":
                    query.orderByExecutionId();
                    break;
                case "retries":
                    query.orderByJobRetries();
                    break;
                default:
                    // An unknown field is a client error; the exception goes up to
                    // queryCollection's catch.
                    throw new BadRequestException("Sort key: " + field + " is not valid");
                }
                // The direction applies to the property chosen just above; for example "-dueDate"
                // has field "/dueDate" and ascending false, giving orderByJobDuedate() followed by
                // desc().
                query = key.isAscendingOrder() ? query.asc() : query.desc();
            }
        }
    }

}
