package com.mirabex.weather;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the station's weather service, a small HTTP server on localhost. GET
 * /weather?lat=..&lon=.. answers, as JSON, the URLs of the lead, forecast and pre-roll audio for
 * that location (the forecast's made from the location), or an error for a location out of range.
 */
public class WeatherServer implements HttpHandler {

    private final HttpServer server;

    /**
     * @param port the port on localhost, or 0 for any free one
     */
    public WeatherServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/weather", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/weather";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        Map<String, String> answer = new HashMap<String, String>();
        int status = 200;
        try {
            double latitude = Double.parseDouble(query.get("lat"));
            double longitude = Double.parseDouble(query.get("lon"));
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                answer.put("error", "Location out of range: " + latitude + ", " + longitude);
            } else {
                String audio = "http://localhost:" + server.getAddress().getPort() + "/audio/";
                answer.put("leadUrl", audio + "lead.mp3");
                answer.put("forecastUrl", audio + String.format(java.util.Locale.US, "forecast_%.2f_%.2f.mp3", latitude, longitude));
                answer.put("preRollUrl", audio + "preroll.mp3");
            }
        } catch (RuntimeException ex) {
            status = 400;
            answer.put("error", "lat and lon are required numbers");
        }
        byte[] body = new Gson().toJson(answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
