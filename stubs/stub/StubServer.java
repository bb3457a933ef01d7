/*
 * Stand-in for the servers that this app calls and that can't be had here: the member API
 * (POST /api/pushRegister, GET /api/is_members and the images it names) and the ad server
 * (GET /request, POST /customer/join). An HTTP server on the JDK's com.sun.net.httpserver, on
 * 127.0.0.1, for runs and tests only; members come from a data file and from addMember.
 * Start it with a port (and optionally the members file), then run the app with
 * -Dserver_url=http://127.0.0.1:PORT.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class StubServer {
    private record Member(LocalDate discharge, String widgetType) {
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    /** The forms that /api/pushRegister recorded, oldest first. */
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
    /** The mids that joined through /customer/join. */
    public final Set<String> customers = ConcurrentHashMap.newKeySet();
    /** Every request's path and query, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StubServer(int port, Path membersFile) throws IOException {
        for (String line : Files.readAllLines(membersFile)) {
            String[] fields = line.split(",");
            if (!line.startsWith("#") && fields.length == 3) {
                addMember(fields[0].trim(), LocalDate.parse(fields[1].trim()), fields[2].trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/pushRegister", this::pushRegister);
        server.createContext("/api/is_members", this::isMembers);
        server.createContext("/image/", this::image);
        server.createContext("/request", this::request);
        server.createContext("/customer/join", this::join);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/members.txt"));
        System.out.println("Stand-in server at " + stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addMember(String userId, LocalDate discharge, String widgetType) {
        members.put(userId, new Member(discharge, widgetType));
    }

    public void stop() {
        server.stop(0);
    }

    private void pushRegister(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean recorded = !form.getOrDefault("user_id", "").isEmpty()
                && !form.getOrDefault("register_id", "").isEmpty();
        if (recorded) {
            registrations.add(form);
        }
        json(exchange, Map.of("result", recorded));
    }

    private void isMembers(HttpExchange exchange) throws IOException {
        String userId = form(exchange.getRequestURI().getRawQuery()).get("user_id");
        Member member = userId == null ? null : members.get(userId);
        Map<String, Object> body = new HashMap<>();
        if (member != null) {
            String images = url() + "/image/";
            String file = "/" + URLEncoder.encode(userId, StandardCharsets.UTF_8) + ".png";
            body.put("user_info", Map.of(
                    "army_end_date", String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), member.discharge())),
                    "left_image", images + "left" + file,
                    "right_image", images + "right" + file,
                    "widget_type", member.widgetType()));
        }
        json(exchange, body);
    }

    /** /image/left/... and /image/right/...: a plain PNG of one colour a side. */
    private void image(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Color color = path.startsWith("/image/left/") ? Color.BLUE : path.startsWith("/image/right/") ? Color.RED : null;
        if (color == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void request(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, Object> result = new HashMap<>();
        if (query.containsKey("partner_key") && query.containsKey("inventory_key")) {
            result.put("result_code", 1);
            result.put("impression_url", url() + "/impression?inventory_key="
                    + URLEncoder.encode(query.get("inventory_key"), StandardCharsets.UTF_8));
        } else {
            result.put("result_code", 0);
        }
        json(exchange, result);
    }

    private void join(HttpExchange exchange) throws IOException {
        JsonObject request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        String mid = request != null && request.has("mid") ? request.get("mid").getAsString() : null;
        Map<String, Object> result = new HashMap<>();
        result.put("joined", mid != null && customers.add(mid));
        if (mid != null) {
            result.put("mid", mid);
        }
        json(exchange, result);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
