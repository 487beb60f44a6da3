/*
 * Stand-in for the CRM server, on this machine only (127.0.0.1). It answers what the app calls and
 * prints and records what it receives:
 *   POST api/device/call-poll               hands out each queued call command once
 *   POST api/calls/{callId}/device-result   a call's outcome
 *   POST api/device/incoming-calls          incoming calls from the call log
 * All three need a bearer token. POST stub/calls {"callId","mobile","customerName"} queues a call
 * command, as the CRM's web page would; only the stand-in has it.
 */
package com.calroto.crm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CrmServerStandIn {
    private final HttpServer server;
    private final Queue<JSONObject> commands = new ConcurrentLinkedQueue<>();
    /** What was received, whatever the answer. Outcomes by call id, as last received. */
    public final Map<String, JSONObject> results = new ConcurrentHashMap<>();
    public final List<JSONObject> incomingCalls = new CopyOnWriteArrayList<>();
    public final List<JSONObject> polls = new CopyOnWriteArrayList<>();
    /** The status the result and incoming-call endpoints answer with; 200 unless a test sets it. */
    public volatile int status = 200;

    /** Starts the stand-in on the port of the app's CRM_URL. */
    public static CrmServerStandIn start(String crmUrl) throws IOException {
        return new CrmServerStandIn(URI.create(crmUrl).getPort());
    }

    private CrmServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("[CRM] listening on http://127.0.0.1:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    public void queueCall(String callId, String mobile, String customerName) {
        commands.add(new JSONObject(Map.of("callId", callId, "mobile", mobile, "customerName", customerName)));
        System.out.println("[CRM] queued call " + callId + " to " + mobile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{}");
            } else if (path.equals("/stub/calls")) {
                queueCall(body.getString("callId"), body.getString("mobile"), body.optString("customerName"));
                reply(exchange, 200, "{}");
            } else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches("Bearer \\S+")) {
                reply(exchange, 401, "{}");
            } else if (path.equals("/api/device/call-poll")) {
                polls.add(body);
                JSONObject command = commands.poll();
                if (command != null) System.out.println("[CRM] handed call " + command + " to " + body.optString("label"));
                reply(exchange, 200, new JSONObject().put("command", command == null ? JSONObject.NULL : command).toString());
            } else if (path.matches("/api/calls/[^/]+/device-result")) {
                String callId = path.split("/")[3];
                System.out.println("[CRM] result of call " + callId + ": " + body + " -> " + status);
                results.put(callId, body);
                reply(exchange, status, "{}");
            } else if (path.equals("/api/device/incoming-calls")) {
                JSONArray calls = body.getJSONArray("calls");
                System.out.println("[CRM] incoming calls: " + calls + " -> " + status);
                for (int i = 0; i < calls.length(); i++) incomingCalls.add(calls.getJSONObject(i));
                reply(exchange, status, "{}");
            } else {
                reply(exchange, 404, "{}");
            }
        } catch (Exception error) {
            reply(exchange, 400, JSONObject.quote(String.valueOf(error)));
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
