/*
 * Exposes Flowable jobs as a collection that can be read, deleted and queried, and that offers two
 * per-job actions: forced execution and exception stacktrace retrieval. Before any engine call,
 * each handler records the caller's authentication id with Flowable's Authentication. It then
 * works through the engine's ManagementService. Read, delete and query results are turned into
 * JSON by toJsonValue, so they share one shape. In the read, delete and action handlers,
 * Flowable's not-found exception becomes NotFoundException. All other exceptions go to
 * ActivitiUtil.toResourceException, and every outcome, success or error, is returned through
 * asPromise rather than thrown.
 */
package org.braledex.openidm.workflow.activiti.impl;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;
import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.util.Reject.checkNotNull;
import static org.braledex.util.query.QueryFilter.alwaysTrue;

import java.util.Map;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.engine.ProcessEngine;
import org.flowable.job.api.JobQuery;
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
import org.braledex.api.enums.PagingMode;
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
import org.braledex.openidm.util.DateUtil;
import org.braledex.openidm.workflow.activiti.impl.api.GenericActionResponse;
import org.braledex.openidm.workflow.activiti.impl.api.Job;
import org.braledex.openidm.workflow.activiti.impl.api.JobStacktraceActionResponse;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.promise.Promise;

/**
 * Provides access to {@link Job}s.
 */
@CollectionProvider(
        details = @Handler(
                id = "workflowJobService:0",
                title = "Workflow",
                description = "Manages workflow Jobs.",
                mvccSupported = false,
                resourceSchema = @Schema(fromType = Job.class)
        )
)
public class JobResource implements CollectionResourceProvider {

    // The action names are used both in the @Action metadata and in the dispatch inside
    // actionInstance, so the advertised actions and the handled ones stay in step.
    static final String EXECUTE_ACTION = "execute";
    static final String STACKTRACE_ACTION = "stacktrace";

    // This is the only state the provider holds, so every request works solely through the
    // engine's ManagementService.
    private final ProcessEngine processEngine;

    /**
     * Constructs a new Job resource.
     * @param processEngine the {@link ProcessEngine}
     */
    public JobResource(ProcessEngine processEngine) {
        // Rejecting a null engine here lets every handler call processEngine without its own null
        // check.
        this.processEngine = checkNotNull(processEngine);
    }

    @Actions({
        @Action(
                operationDescription = @Operation(
                        description = "Forced synchronous execution of a Job, even if suspended",
                        errorRefs = "frapi:common#/errors/notFound"
                ),
                name = EXECUTE_ACTION,
                response = @Schema(fromType = GenericActionResponse.class)
        ),
        @Action(
                operationDescription = @Operation(
                        description = "Displays the stacktrace for a Job that triggered an exception.",
                        errorRefs = "frapi:common#/errors/notFound"
                ),
                name = STACKTRACE_ACTION,
                response = @Schema(fromType = JobStacktraceActionResponse.class)
        )
    })
    @Override
    public Promise<ActionResponse, ResourceException> actionInstance(Context context, String resourceId,
                                                                     ActionRequest request) {
        // Dispatches on the request's action name and passes resourceId straight to the engine as
        // the job id. If the engine reports that id as absent with
        // FlowableObjectNotFoundException, the first catch below turns it into NotFound.
        try {
            // The caller's authentication id is set before the engine call, so engine code that
            // reads Authentication sees the requesting user.
            Authentication.setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

            if (EXECUTE_ACTION.equals(request.getAction())) {
                // Runs the job synchronously within this request; per the action description this
                // happens even when the job is suspended. Failures raised while running it fall
                // through to the catch clauses below.
                processEngine.getManagementService().executeJob(resourceId);

                // The response only echoes the action name, as in {"actionCompleted": "execute"};
                // no job data is returned.
                JsonValue responseContent = json(object(field("actionCompleted", EXECUTE_ACTION)));
                return newActionResponse(responseContent).asPromise();
            } else if (STACKTRACE_ACTION.equals(request.getAction())) {
                // Fetches the job's stored exception stacktrace as one string, which is wrapped
                // below as {"stacktrace": ...}.
                String stacktrace = processEngine.getManagementService().getJobExceptionStacktrace(resourceId);

                JsonValue responseContent = json(object(field("stacktrace", stacktrace)));
                return newActionResponse(responseContent).asPromise();
            } else {
                // Any other action name, including a null one (the constant's equals returns false
                // for null), ends here without calling the engine.
                return new BadRequestException("Unknown action").asPromise();
            }
        } catch (FlowableObjectNotFoundException ex) {
            // This catch precedes the generic one, so a missing job yields NotFound instead of
            // whatever ActivitiUtil maps a general exception to.
            return new NotFoundException("Job not found", ex).asPromise();
        } catch (Exception ex) {
            return ActivitiUtil.toResourceException(ex).asPromise();
        }
    }

    @Read(
            operationDescription = @Operation(
                    description = "Reads a Job.",
                    errorRefs = "frapi:common#/errors/notFound"
            )
    )
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
                                                                     ReadRequest request) {
        try {
            Authentication.setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

            // singleResult gives null when no job has this id, which the null check below handles.
            // The FlowableObjectNotFoundException catch covers absence that the engine signals by
            // throwing.
            org.flowable.job.api.Job job = processEngine.getManagementService().createJobQuery()
                    .jobId(resourceId)
                    .singleResult();

            if (job == null) {
                return new NotFoundException("Job not found with given ID").asPromise();
            } else {
                // The revision is null because the handler declares no MVCC support, and the body
                // comes from toJsonValue, the same shape as query results.
                return newResourceResponse(job.getId(), null, toJsonValue(job)).asPromise();
            }
        } catch (FlowableObjectNotFoundException ex) {
            return new NotFoundException("Job not found", ex).asPromise();
        } catch (Exception ex) {
            return ActivitiUtil.toResourceException(ex).asPromise();
        }
    }

    /**
     * Deletes the {@link Job} with the given {@code id} and returns the deleted {@link Job}.
     */
    @Delete(operationDescription = @Operation(
            description = "Deletes a Job.",
            errorRefs = "frapi:common#/errors/notFound"
    ))
    @Override
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId,
                                                                       DeleteRequest request) {
        try {
            Authentication.setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

            // The job is fetched before deletion so the response can carry its last state, which
            // cannot be read once deleteJob has run.
            org.flowable.job.api.Job job = processEngine.getManagementService().createJobQuery().jobId(resourceId)
                    .singleResult();
            if (job == null) {
                // A missing job returns NotFound without calling deleteJob, so deleting an unknown
                // id changes nothing.
                return new NotFoundException("Job not found").asPromise();
            } else {
                // If the job vanishes between the query above and this call and the engine reports
                // it with FlowableObjectNotFoundException, the catch below still answers NotFound.
                processEngine.getManagementService().deleteJob(resourceId);
            }

            return newResourceResponse(job.getId(), null, toJsonValue(job)).asPromise();
        } catch (FlowableObjectNotFoundException ex) {
            return new NotFoundException("Job not found", ex).asPromise();
        } catch (Exception ex) {
            return ActivitiUtil.toResourceException(ex).asPromise();
        }
    }

    /**
     * Queries for {@link Job}s.
     */
    @Queries({
        @Query(
                operationDescription = @Operation(
                        description = "Preforms a `filtered-query` on Jobs. Cannot combine `timersOnly=true` with "
                                + "`messagesOnly=true` in the same query.",
                        parameters = {
                            @Parameter(
                                    name = "jobId",
                                    type = "string",
                                    description = "Job ID",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false
                            ),
                            @Parameter(
                                    name = "processDefinitionId",
                                    type = "string",
                                    description = "Process Definition ID",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false
                            ),
                            @Parameter(
                                    name = "processInstanceId",
                                    type = "string",
                                    description = "Process Instance ID",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false
                            ),
                            @Parameter(
                                    name = "executionId",
                                    type = "string",
                                    description = "Execution ID",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false
                            ),
                            @Parameter(
                                    name = "timersOnly",
                                    type = "boolean",
                                    description = "Timer jobs only when `true`",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false
                            ),
                            @Parameter(
                                    name = "messagesOnly",
                                    type = "boolean",
                                    description = "Message jobs only when `true`",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false
                            ),
                            @Parameter(
                                    name = "withException",
                                    type = "boolean",
                                    description = "Jobs with exceptions when `true`",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false
                            ),
                            @Parameter(
                                    name = "exceptionMessage",
                                    type = "string",
                                    description = "Exception Message",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false
                            ),
                            @Parameter(
                                    name = "dueAfter",
                                    type = "string",
                                    description = "Due After (ISO 8601 Date-Time)",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false
                            ),
                            @Parameter(
                                    name = "dueBefore",
                                    type = "string",
                                    description = "Due Before (ISO 8601 Date-Time)",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false
                            ),
                            @Parameter(
                                    name = "_sortKeys",
                                    type = "string",
                                    description = "Sort Keys (comma delimited)",
                                    source = ParameterSource.ADDITIONAL,
                                    required = false,
                                    enumValues = {
                                        "jobId",
                                        "processInstanceId",
                                        "dueDate",
                                        "executionId",
                                        "retries"
                                    },
                                    enumTitles = {
                                        "Job ID",
                                        "Process Instance ID",
                                        "Due Date",
                                        "Execution ID",
                                        "Retries"
                                    }
                            )
                        },
                        errorRefs = "frapi:common#/errors/badRequest"
                ),
                type = QueryType.ID,
                id = "filtered-query",
                pagingModes = PagingMode.OFFSET
        ),
        @Query(
                operationDescription = @Operation(
                        description = "Queries Jobs. Only `_queryFilter=true` supported.",
                        errorRefs = "frapi:common#/errors/badRequest"
                ),
                type = QueryType.FILTER,
                pagingModes = PagingMode.OFFSET
        )
    })
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
                                                                      QueryResourceHandler handler) {
        try {
            // Only two query forms are accepted: the named "filtered-query", or a _queryFilter
            // equal to alwaysTrue(). For example, _queryFilter=true lists all jobs, subject to
            // sorting and paging, while a filter such as retries gt 0 falls through to the
            // BadRequest at the end.
            if ("filtered-query".equals(request.getQueryId()) || alwaysTrue().equals(request.getQueryFilter())) {
                Authentication.setAuthenticatedUserId(context.asContext(SecurityContext.class).getAuthenticationId());

                // Starts from an unrestricted job query, so with _queryFilter=true every job is a
                // candidate.
                JobQuery query = processEngine.getManagementService().createJobQuery();

                if ("filtered-query".equals(request.getQueryId())) {
                    // Additional parameters are honoured only for the named query; with
                    // _queryFilter=true they are ignored rather than rejected.
                    setQueryParams(query, request);
                }
                // Sort keys apply to both query forms and are set before the page is read, so they
                // shape the results of that read.
                setSortKeys(query, request);

                // ActivitiUtil.getListPage selects the page from the request. Each job is passed
                // to the handler in the order it was returned, and the final QueryResponse is
                // built with no arguments.
                for (org.flowable.job.api.Job job : ActivitiUtil.getListPage(query, request)) {
                    handler.handleResource(newResourceResponse(job.getId(), null, toJsonValue(job)));
                }

                return newQueryResponse().asPromise();
            }

            // Reached only when neither accepted form matched, so neither the authentication call
            // nor any engine call is made.
            return new BadRequestException("Unknown query-id").asPromise();
        } catch (Exception ex) {
            return ActivitiUtil.toResourceException(ex).asPromise();
        }
    }

    // Turns each additional parameter into one JobQuery restriction, all combined on the same
    // query. An unrecognised key, even a misspelled one, throws BadRequestException, which
    // queryCollection's catch passes to ActivitiUtil.toResourceException.
    private void setQueryParams(JobQuery query, QueryRequest request) throws BadRequestException {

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
            case "timersOnly":
                // Boolean.parseBoolean is true only for "true" in any letter case. A value such as
                // "yes", "1" or an empty string leaves the query unfiltered rather than failing,
                // and the same holds for messagesOnly and withException.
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
                if (Boolean.parseBoolean(param.getValue())) {
                    query.withException();
                }
                break;
            case "exceptionMessage":
                query.exceptionMessage(param.getValue());
                break;
            case "dueBefore":
                // By the method names, dueBefore becomes a "lower than" bound on the due date and
                // dueAfter a "higher than" bound. The text is parsed by DateUtil.parseIfDate and
                // converted with toDate before it reaches the query.
                query.duedateLowerThan(DateUtil.getDateUtil().toDate(
                        DateUtil.getDateUtil().parseIfDate(param.getValue())));
                break;
            case "dueAfter":
                query.duedateHigherThan(DateUtil.getDateUtil().toDate(
                        DateUtil.getDateUtil().parseIfDate(param.getValue())));
                break;
            default:
                throw new BadRequestException("Query key: " + param.getKey() + " is not supported");
            }
        }
    }

    // Applies sort keys in request order, so the first key is the primary ordering and later keys
    // break ties. A key whose field is null or empty is skipped.
    private void setSortKeys(JobQuery query, QueryRequest request) throws BadRequestException {
        for (SortKey key : request.getSortKeys()) {
            if (key.getField() != null && !key.getField().isEmpty()) {
                // The field is a JSON pointer whose string form starts with "/", so dropping the
                // first character turns "/dueDate" into "dueDate". A nested pointer such as "/a/b"
                // becomes "a/b" and is rejected by the default branch. "_id" is accepted as an
                // alias for jobId because toJsonValue publishes the id under "_id".
                String field = key.getField().toString().substring(1);
                switch (field) {
                case "_id":
                case "jobId":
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
                    // An unknown field aborts the whole query before any results are read.
                    throw new BadRequestException("Sort key: " + field + " is not valid");
                }
                // Flowable expects a direction after each orderBy call, and asc or desc binds to
                // the ordering just added. For example, a descending key on retries yields
                // orderByJobRetries() followed by desc().
                query = key.isAscendingOrder() ? query.asc() : query.desc();
            }
        }
    }

    // Builds the JSON shape shared by read, delete and query responses. The job id is published as
    // "_id", both timestamps are formatted as UTC text by DateUtil, and retries stays numeric.
    static JsonValue toJsonValue(org.flowable.job.api.Job job) {
        // A null job is rejected at once; the callers in this class pass only jobs they have
        // already null-checked or received from a query result.
        checkNotNull(job);
        DateUtil dateUtil = DateUtil.getDateUtil();
        return json(object(
                field("_id", job.getId()),
                field("processInstanceId", job.getProcessInstanceId()),
                field("processDefinitionId", job.getProcessDefinitionId()),
                field("executionId", job.getExecutionId()),
                field("retries", job.getRetries()),
                field("exceptionMessage", job.getExceptionMessage()),
                field("createTime", dateUtil.formatDateTimeUTC(job.getCreateTime())),
                field("dueDate", dateUtil.formatDateTimeUTC(job.getDuedate()))));
    }
}
