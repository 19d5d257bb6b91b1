// Stand-in for the resource framework's router and REST host: routes requests to collection
// resource providers, in process or over HTTP on localhost (com.sun.net.httpserver). Sign-in is
// not rebuilt: the user name of the HTTP Basic credentials is taken with no password check.
package org.braledex.json.resource;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.braledex.util.query.QueryFilter;

/**
 * Routes each request to the provider of the longest route that its path starts with; what
 * follows the route is the resource id.
 */
public final class Router {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, CollectionResourceProvider> routes = new LinkedHashMap<>();

    public Router addRoute(String route, CollectionResourceProvider provider) {
        routes.put("/" + route, provider);
        return this;
    }

    /**
     * Handles a request, such as ("alice", "GET", "/workflow/job?_queryFilter=true", null), and
     * returns what it answers.
     */
    public JsonValue handle(String user, String method, String uri, String body) throws ResourceException {
        if (user == null) {
            throw new ResourceException(401, "Authentication required", null);
        }
        String[] pathAndQuery = uri.split("\\?", 2);
        String path = pathAndQuery[0];
        String route = routes.keySet().stream()
                .filter(name -> path.equals(name) || path.startsWith(name + "/"))
                .reduce((first, second) -> second.length() > first.length() ? second : first)
                .orElseThrow(() -> new NotFoundException("No route for " + path));
        String id = path.length() > route.length() + 1 ? path.substring(route.length() + 1) : null;
        CollectionResourceProvider provider = routes.get(route);
        Context context = new SecurityContext(new Context(null), user);

        QueryRequest query = new QueryRequest();
        Map<String, String> params = new LinkedHashMap<>();
        for (String param : pathAndQuery.length > 1 ? pathAndQuery[1].split("&") : new String[0]) {
            String[] pair = param.split("=", 2);
            String key = URLDecoder.decode(pair[0], UTF_8);
            String value = pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "";
            params.put(key, value);
            if (!key.startsWith("_")) {
                query.additionalParameters.put(key, value);
            }
        }
        String action = params.get("_action");

        if ("GET".equals(method) && id != null) {
            return provider.readInstance(context, id, new ReadRequest()).getOrThrow().getContent();
        } else if ("GET".equals(method)) {
            return query(provider, context, query, params);
        } else if ("POST".equals(method) && (action == null || "create".equals(action))) {
            return provider.createInstance(context, new CreateRequest(parse(body))).getOrThrow().getContent();
        } else if ("POST".equals(method)) {
            ActionRequest request = new ActionRequest(action, parse(body), query.additionalParameters);
            return (id != null ? provider.actionInstance(context, id, request)
                    : provider.actionCollection(context, request)).getOrThrow().getJsonContent();
        } else if ("PUT".equals(method) && id != null) {
            return provider.updateInstance(context, id, new UpdateRequest(parse(body))).getOrThrow().getContent();
        } else if ("DELETE".equals(method) && id != null) {
            return provider.deleteInstance(context, id, new DeleteRequest()).getOrThrow().getContent();
        }
        throw new NotSupportedException(method + " is not supported on " + path);
    }

    private JsonValue query(CollectionResourceProvider provider, Context context, QueryRequest query,
            Map<String, String> params) throws ResourceException {
        query.queryId = params.get("_queryId");
        query.queryFilter = params.containsKey("_queryFilter") ? new FilterParser(params.get("_queryFilter")).parse()
                : null;
        for (String key : params.getOrDefault("_sortKeys", "").split(",")) {
            if (!key.isEmpty()) {
                query.sortKeys.add(key.startsWith("-") ? SortKey.descendingOrder(key.substring(1))
                        : SortKey.ascendingOrder(key.startsWith("+") ? key.substring(1) : key));
            }
        }
        for (String field : params.getOrDefault("_fields", "").split(",")) {
            if (!field.isEmpty()) {
                query.fields.add(ptr(field));
            }
        }
        try {
            query.pageSize = Integer.parseInt(params.getOrDefault("_pageSize", "0"));
            query.pagedResultsOffset = Integer.parseInt(params.getOrDefault("_pagedResultsOffset", "0"));
        } catch (NumberFormatException ex) {
            throw new BadRequestException("Paging parameters must be numbers", ex);
        }
        query.pagedResultsCookie = params.get("_pagedResultsCookie");

        List<Object> results = new ArrayList<>();
        QueryResponse response = provider.queryCollection(context, query,
                resource -> results.add(resource.getContent().getObject())).getOrThrow();
        return json(object(field("result", results), field("resultCount", results.size()),
                field("pagedResultsCookie", response.getPagedResultsCookie()),
                field("totalPagedResults", response.getTotalPagedResults())));
    }

    private static JsonValue parse(String body) throws BadRequestException {
        try {
            return json(body == null || body.isBlank() ? new LinkedHashMap<>() : MAPPER.readValue(body, Object.class));
        } catch (JsonProcessingException ex) {
            throw new BadRequestException("The body is no JSON: " + ex.getOriginalMessage(), ex);
        }
    }

    /**
     * Serves the routes over HTTP on localhost, on the given port.
     */
    public void serve(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            answer = handle(user(exchange.getRequestHeaders().getFirst("Authorization")),
                    exchange.getRequestMethod(),
                    exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query),
                    new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getObject();
        } catch (ResourceException ex) {
            code = ex.getCode();
            answer = object(field("code", code), field("message", ex.getMessage()));
        } catch (Exception ex) {
            code = 500;
            answer = object(field("code", code), field("message", String.valueOf(ex.getMessage())));
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // The user name of HTTP Basic credentials, or null when there are none.
    private static String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF_8);
        return credentials.split(":", 2)[0];
    }

    /**
     * Parses query filter text: true, false, {@code <field> eq|co|sw <JSON value>},
     * {@code <field> pr}, joined with and, or, {@code !(...)} and parentheses.
     */
    private static final class FilterParser {
        private static final Pattern TOKEN = Pattern.compile(
                "\\s*(\\(|\\)|!|\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s()!\"]+)");

        private final List<String> tokens = new ArrayList<>();
        private int position;

        FilterParser(String text) throws BadRequestException {
            Matcher matcher = TOKEN.matcher(text);
            int end = 0;
            while (matcher.find() && matcher.start() == end) {
                tokens.add(matcher.group(1));
                end = matcher.end();
            }
            if (!text.substring(end).isBlank()) {
                throw invalid();
            }
        }

        QueryFilter<JsonPointer> parse() throws BadRequestException {
            QueryFilter<JsonPointer> filter = or();
            if (position != tokens.size()) {
                throw invalid();
            }
            return filter;
        }

        private QueryFilter<JsonPointer> or() throws BadRequestException {
            List<QueryFilter<JsonPointer>> filters = new ArrayList<>(List.of(and()));
            while ("or".equals(peek())) {
                position++;
                filters.add(and());
            }
            return filters.size() == 1 ? filters.get(0) : QueryFilter.or(filters);
        }

        private QueryFilter<JsonPointer> and() throws BadRequestException {
            List<QueryFilter<JsonPointer>> filters = new ArrayList<>(List.of(simple()));
            while ("and".equals(peek())) {
                position++;
                filters.add(simple());
            }
            return filters.size() == 1 ? filters.get(0) : QueryFilter.and(filters);
        }

        private QueryFilter<JsonPointer> simple() throws BadRequestException {
            String token = next();
            if ("!".equals(token)) {
                return QueryFilter.not(simple());
            } else if ("(".equals(token)) {
                QueryFilter<JsonPointer> filter = or();
                if (!")".equals(next())) {
                    throw invalid();
                }
                return filter;
            } else if ("true".equals(token)) {
                return QueryFilter.alwaysTrue();
            } else if ("false".equals(token)) {
                return QueryFilter.alwaysFalse();
            }
            String operator = next();
            if ("pr".equals(operator)) {
                return QueryFilter.present(ptr(token));
            } else if (!List.of("eq", "co", "sw").contains(operator)) {
                throw invalid();
            }
            try {
                return QueryFilter.comparison(operator, ptr(token), MAPPER.readValue(next(), Object.class));
            } catch (JsonProcessingException ex) {
                throw invalid();
            }
        }

        private String peek() {
            return position < tokens.size() ? tokens.get(position) : null;
        }

        private String next() throws BadRequestException {
            if (position >= tokens.size()) {
                throw invalid();
            }
            return tokens.get(position++);
        }

        private BadRequestException invalid() {
            return new BadRequestException("Invalid query filter: " + String.join(" ", tokens));
        }
    }
}
