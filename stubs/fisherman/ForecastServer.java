/*
 * Stand-in for MET Norway's locationforecast 2.0 "compact" service that Weather.fetch reads, which
 * cannot be reached from this machine. It computes an hourly series from the current hour on, with
 * values that follow from lat, lon and time, sets Expires and Last-Modified, answers 304 when
 * If-Modified-Since is not older than the data and 403 when no User-Agent is sent.
 */
package fisherman;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves made-up compact forecasts from the JDK HTTP server, with one instance per process kept by
 * start, and handle checks User-Agent, lat/lon and If-Modified-Since before it builds any data.
 */
public final class ForecastServer {
    static ForecastServer running;
    final HttpServer server;

    /** Starts the server once, on the port of the fisherman.met address. */
    public static synchronized ForecastServer start() throws Exception {
        if (running == null) running = new ForecastServer(URI.create(System.getProperty("fisherman.met", "http://127.0.0.1:18081")));
        return running;
    }
    ForecastServer(URI address) throws Exception {
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/weatherapi/locationforecast/2.0/compact", this::handle); server.start();
        System.out.println("Forecast stand-in on " + address);
    }
    public static void main(String[] args) throws Exception { start(); }

    void handle(HttpExchange exchange) {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            // Only lat and lon are read, so an altitude parameter has no effect here, unlike the
            // real service, which accepts one.
            if (raw != null) for (String pair : raw.split("&")) { String[] part = pair.split("=", 2); if (part.length == 2) query.put(part[0], part[1]); }
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (agent == null || agent.isBlank() || agent.startsWith("Java")) { send(exchange, 403, "Forbidden: identify your application in User-Agent"); return; }
            double lat, lon;
            try { lat = Double.parseDouble(query.get("lat")); lon = Double.parseDouble(query.get("lon")); } catch (Exception error) { send(exchange, 400, "lat and lon are required"); return; }
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) { send(exchange, 400, "lat or lon out of range"); return; }
            Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
            DateTimeFormatter http = DateTimeFormatter.RFC_1123_DATE_TIME;
            exchange.getResponseHeaders().set("Last-Modified", http.format(hour.atZone(ZoneOffset.UTC)));
            exchange.getResponseHeaders().set("Expires", http.format(Instant.now().plus(30, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).atZone(ZoneOffset.UTC)));
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null) {
                try { if (!ZonedDateTime.parse(since, http).toInstant().isBefore(hour)) { exchange.sendResponseHeaders(304, -1); return; } } catch (Exception ignored) {}
            }
            JSONArray series = new JSONArray();
            // Only 48 hourly steps are built, with next_1_hours on the first 36, unlike the real
            // service, which covers several days and also gives next_6_hours and next_12_hours.
            for (int i = 0; i < 48; i++) {
                Instant time = hour.plus(i, ChronoUnit.HOURS);
                double local = time.atZone(ZoneOffset.UTC).getHour() + lon / 15;
                double temperature = 22 - Math.abs(lat) * 0.3 + 5 * Math.sin((local - 9) * Math.PI / 12);
                double wind = 2 + Math.abs(lat + lon) % 6 + 2 * Math.abs(Math.sin(time.getEpochSecond() / 7200.0 + lon));
                double rain = Math.max(0, Math.sin(time.getEpochSecond() / 14400.0 + lat) * 2.5 - 1);
                boolean day = ((local % 24) + 24) % 24 >= 7 && ((local % 24) + 24) % 24 < 20;
                String symbol = rain > 0.8 ? "rain" : rain > 0 ? "lightrain" : wind > 7 ? "cloudy" : wind > 5 ? (day ? "partlycloudy_day" : "partlycloudy_night") : (day ? "clearsky_day" : "clearsky_night");
                JSONObject data = new JSONObject().put("instant", new JSONObject().put("details", new JSONObject()
                        .put("air_temperature", Math.round(temperature * 10) / 10.0).put("wind_speed", Math.round(wind * 10) / 10.0)));
                if (i < 36) data.put("next_1_hours", new JSONObject().put("summary", new JSONObject().put("symbol_code", symbol))
                        .put("details", new JSONObject().put("precipitation_amount", Math.round(rain * 10) / 10.0)));
                series.put(new JSONObject().put("time", time.toString()).put("data", data));
            }
            // meta holds only updated_at, with no units object as the real service gives.
            JSONObject body = new JSONObject().put("type", "Feature")
                    .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat)))
                    .put("properties", new JSONObject().put("meta", new JSONObject().put("updated_at", hour.toString())).put("timeseries", series));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, body.toString());
        } catch (Exception error) { error.printStackTrace(); } finally { exchange.close(); }
    }
    static void send(HttpExchange exchange, int code, String text) throws Exception {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }
}
