// Stand-in for the app's backend: answers the form POSTs that ServerClient sends (login,
// saveInicio, savePunto, getRuta, getHistory) on 127.0.0.1, from the couriers and the rate per km
// in stubs/backend/data.properties, keeping routes and points in memory while it runs.
package com.alvivo.android.guacamensajero.backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    private static final String DATA = "stubs/backend/data.properties";

    private final Properties data = new Properties();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;
    private int points;

    /** Starts serving on the given port of 127.0.0.1, 0 for any free one. */
    public Backend(int port) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(DATA), UTF_8)) {
            data.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL for the app's mensajero.base_url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mensajero/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body = new Gson().toJson(answer(path.substring(path.lastIndexOf('/') + 1), form)).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The answer to one request: the action is the URL's last segment, the form its fields. */
    public synchronized Map<String, Object> answer(String action, Map<String, String> form) {
        try {
            return answer(action, form, form.get("user"));
        } catch (ParseException | RuntimeException e) {
            return map("ERROR", "Datos inválidos.");
        }
    }

    private Map<String, Object> answer(String action, Map<String, String> form, String user) throws ParseException {
        switch (action) {
            case "login":
                for (String key : data.stringPropertyNames()) {
                    String[] courier = data.getProperty(key).split(",");
                    if (key.startsWith("courier.") && courier[1].equals(user) && courier[2].equals(form.get("passw"))) {
                        return map("USER", map("ID", key.substring(8), "NOMBRE", courier[0]));
                    }
                }
                return map("ERROR", "Usuario o contraseña incorrectos.");
            case "saveInicio": {
                Route route = new Route(routes.size() + 1, user);
                route.add(1, form, new Date());
                routes.add(route);
                points++;
                return map("ID", String.valueOf(route.id));
            }
            case "savePunto": {
                Route route = route(user, form.get("ruta"));
                if (route == null) {
                    return map("ERROR", "Ruta desconocida.");
                }
                Date time = form.containsKey("fecha")
                        ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(form.get("fecha")) : new Date();
                Double kms = "true".equals(form.get("fin")) ? Double.valueOf(form.get("kms")) : null;
                route.add(Integer.parseInt(form.get("pos")), form, time);
                if (kms != null) {
                    route.kms = kms;
                }
                return map("ID", String.valueOf(++points));
            }
            case "getRuta": {
                Route route = route(user, form.get("ruta"));
                if (route == null) {
                    return map("ERROR", "Ruta desconocida.");
                }
                List<Map<String, Object>> results = new ArrayList<>();
                Point previous = null;
                for (Point point : route.points) {
                    results.add(map("ORDEN", point.orden, "HORA", new SimpleDateFormat("HH:mm").format(point.time),
                            "TIEMPO", previous == null ? "0" : minutes(previous, point),
                            "DISTANCIA", previous == null ? "0.00" : km(distance(previous, point))));
                    previous = point;
                }
                return map("RESULTS", results);
            }
            case "getHistory": {
                List<Map<String, Object>> results = new ArrayList<>();
                for (Route route : routes) {
                    if (route.user.equals(user) && route.kms != null) {
                        Point first = route.points.get(0);
                        results.add(map("PAGO", Math.round(route.kms * Double.parseDouble(data.getProperty("tarifa_km"))),
                                "FECHA", new SimpleDateFormat("yyyy-MM-dd").format(first.time),
                                "TIEMPO", minutes(first, route.points.get(route.points.size() - 1)),
                                "DISTANCIA", km(route.kms)));
                    }
                }
                return map("RESULTS", results);
            }
            default:
                return map("ERROR", "Acción desconocida: " + action);
        }
    }

    private Route route(String user, String id) {
        for (Route route : routes) {
            if (String.valueOf(route.id).equals(id) && route.user.equals(user)) {
                return route;
            }
        }
        return null;
    }

    private static String minutes(Point from, Point to) {
        return String.valueOf((to.time.getTime() - from.time.getTime()) / 60000);
    }

    private static String km(double km) {
        return String.format(Locale.US, "%.2f", km);
    }

    /** Great-circle distance in km. */
    private static double distance(Point a, Point b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static class Route {
        final int id;
        final String user;
        final List<Point> points = new ArrayList<>();
        Double kms;

        Route(int id, String user) {
            this.id = id;
            this.user = user;
        }

        void add(int orden, Map<String, String> form, Date time) {
            points.add(new Point(orden, Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lon")), time));
            points.sort(Comparator.comparingInt(p -> p.orden));
        }
    }

    private static class Point {
        final int orden;
        final double lat;
        final double lon;
        final Date time;

        Point(int orden, double lat, double lon, Date time) {
            this.orden = orden;
            this.lat = lat;
            this.lon = lon;
            this.time = time;
        }
    }
}
