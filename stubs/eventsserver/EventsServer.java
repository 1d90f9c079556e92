// Stand-in for the events server (a server that can't be had here): a small HTTP server on
// 127.0.0.1 that serves GET /events from stubs/events.json. Each event's start is kept there as
// hours from the server's start (startsInHours, lastsHours; without lastsHours the event has no end
// time). The server keeps the events within km of lat/lon whose name or description holds text
// (when given), sorts them by start time (bytime=1) or by distance, and answers the page asked for.
// Anything else answers a non-200 status with a JSON error body.
package eventsserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.zalmelin.android.events001.api.EarthDistance;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class EventsServer {

    private static final long HOUR = 60 * 60 * 1000;

    private final List<JsonObject> events = new ArrayList<>();
    private final HttpServer server;

    /** Loads the data file and listens on a free port of 127.0.0.1. */
    public EventsServer(String dataFile) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = System.currentTimeMillis();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject event = element.getAsJsonObject();
                long startTime = start + (long) (event.remove("startsInHours").getAsDouble() * HOUR);
                event.addProperty("startTime", format.format(new Date(startTime)));
                if (event.has("lastsHours")) {
                    long endTime = startTime + (long) (event.remove("lastsHours").getAsDouble() * HOUR);
                    event.addProperty("endTime", format.format(new Date(endTime)));
                }
                events.add(event);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            if (!"/events".equals(exchange.getRequestURI().getPath())) {
                status = 404;
                throw new IllegalArgumentException("no resource at " + exchange.getRequestURI().getPath());
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                throw new IllegalArgumentException(exchange.getRequestMethod() + " is not allowed");
            }
            body = page(query(exchange.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            status = status == 200 ? 400 : status;
            JsonObject error = new JsonObject();
            JsonArray messages = new JsonArray();
            messages.add(String.valueOf(e.getMessage()));
            error.add("messages", messages);
            JsonArray errors = new JsonArray();
            errors.add(error);
            JsonObject response = new JsonObject();
            response.addProperty("status", "error");
            response.add("errors", errors);
            body = response;
        }
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return query;
    }

    private static double number(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad " + name + ": " + value);
        }
    }

    private JsonArray page(Map<String, String> query) {
        int pageSize = (int) number(query, "pagesize");
        int page = (int) number(query, "page");
        final double lat = number(query, "lat"), lon = number(query, "lon"), km = number(query, "km");
        boolean byTime = number(query, "bytime") == 1;
        String text = query.get("text");
        if (pageSize < 1 || page < 0) {
            throw new IllegalArgumentException("bad page " + page + " of size " + pageSize);
        }

        final Map<JsonObject, Double> distances = new HashMap<>();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : events) {
            JsonObject location = event.getAsJsonObject("place").getAsJsonObject("location");
            double distance = EarthDistance.distanceInKmBetweenEarthCoordinates(lat, lon,
                    location.get("latitude").getAsDouble(), location.get("longitude").getAsDouble());
            if (distance <= km && (text == null || holds(event, "name", text) || holds(event, "description", text))) {
                distances.put(event, distance);
                found.add(event);
            }
        }
        Collections.sort(found, byTime
                ? Comparator.comparing((JsonObject event) -> event.get("startTime").getAsString())
                : Comparator.comparing(distances::get));

        JsonArray result = new JsonArray();
        for (JsonObject event : found.subList(Math.min(page * pageSize, found.size()), Math.min((page + 1) * pageSize, found.size()))) {
            result.add(event);
        }
        return result;
    }

    private static boolean holds(JsonObject event, String field, String text) {
        return event.has(field) && event.get(field).getAsString().toLowerCase().contains(text.toLowerCase());
    }
}
