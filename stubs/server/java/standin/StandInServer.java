// Stands in for the radio site (stations.example, evlarix.ru, streamhub.example, stream-info.example,
// radio-icons.example, media-host.example) and the UserX console (console.recorder.example).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * HTTPS on 127.0.0.1:443 for every host in stubs/hosts, answers computed from the request and the
 * JSON files in stubs/server/data. Run from the project folder. The server and the uploads live in
 * the system properties, so every Robolectric sandbox of the JVM shares one of each.
 */
public class StandInServer {
    private static final String DATA = "stubs/server/data/";
    private static final char[] PASS = "standin".toCharArray();
    /** The one Api-Key that the console knows; it answers getConfigs with an error to any other. */
    public static final String API_KEY = "standin-api-key";

    public static void main(String[] args) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (System.getProperties().get("standin.server") != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("target/standin/server.p12"), PASS);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS);
        // Conscrypt, as Robolectric puts it first among the JVM's providers and SunJSSE then fails
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandInServer::handle);
        server.start();
        System.getProperties().put("standin.uploads", Collections.synchronizedList(new ArrayList<String[]>()));
        System.getProperties().put("standin.requests", Collections.synchronizedList(new ArrayList<String>()));
        System.getProperties().put("standin.server", server);
    }

    public static synchronized void stop() {
        HttpServer server = (HttpServer) System.getProperties().remove("standin.server");
        if (server != null) server.stop(0);
    }

    /** Uploads received by the console so far: {path, request body} in arrival order. */
    @SuppressWarnings("unchecked")
    public static List<String[]> uploads() {
        return (List<String[]>) System.getProperties().get("standin.uploads");
    }

    /** Every request received so far, as host and path ("media-host.example/ads/preroll.mp3"), in arrival order. */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        return (List<String>) System.getProperties().get("standin.requests");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests().add(ex.getRequestHeaders().getFirst("Host") + path);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = form(body);
        if (path.equals("/ajax/Radio/getCityData")) {
            String city = form.getOrDefault("city_id", "");
            JsonArray radios = new JsonArray();
            for (JsonElement s : stations()) {
                if (city.isEmpty() ? s.getAsJsonObject().get("country") == null : city.equals(field(s, "city_id"))) radios.add(s);
            }
            JsonObject data = new JsonObject();
            data.add("radios", radios);
            data.add("jenres", genresOf(radios));
            json(ex, wrap(data));
        } else if (path.equals("/ajax/Radio/getCities")) {
            JsonArray cities = new JsonArray();
            for (JsonElement c : read("cities.json").getAsJsonArray()) {
                JsonObject city = new JsonObject();
                city.add("id", c.getAsJsonObject().get("id"));
                city.add("name", c.getAsJsonObject().get("name"));
                cities.add(city);
            }
            json(ex, wrap(cities));
        } else if (path.equals("/ajax/Radio/getAbroad")) {
            json(ex, read("abroad.json"));
        } else if (path.equals("/ajax/Radio/getRadios")) {
            String city = form.getOrDefault("city_id", "");
            List<JsonElement> found = new ArrayList<>();
            for (JsonElement s : stations()) {
                if (city.isEmpty() || city.equals(field(s, "city_id"))) found.add(s);
            }
            // in the order that "order" names: a field, then asc or desc ("name asc")
            String[] order = form.getOrDefault("order", "").split(" ");
            if (!order[0].isEmpty()) {
                Comparator<JsonElement> by = Comparator.comparing(s -> field(s, order[0]), String.CASE_INSENSITIVE_ORDER);
                found.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? by.reversed() : by);
            }
            JsonArray radios = new JsonArray();
            found.forEach(radios::add);
            JsonObject data = new JsonObject();
            data.add("radios", radios);
            json(ex, wrap(data));
        } else if (path.equals("/ajax/Radio/getArtistSong")) {
            JsonElement text = read("nowplaying.json").getAsJsonObject().get(form.getOrDefault("streamingUrl", ""));
            send(ex, "text/plain; charset=utf-8", text == null ? new byte[0] : text.getAsString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ajax/Radio/getAdvertising")) {
            JsonObject data = new JsonObject();
            data.add("advertising", read("advertising.json"));
            json(ex, wrap(data));
        } else if (path.equals("/api/getConfigs")) {
            json(ex, API_KEY.equals(ex.getRequestHeaders().getFirst("Api-Key")) ? read("console-config.json")
                    : JsonParser.parseString("{\"status\":\"ERROR\",\"errorCode\":\"UNKNOWN_API_KEY\"}"));
        } else if (path.startsWith("/api/upload")) {
            uploads().add(new String[]{path, body});
            json(ex, JsonParser.parseString("{\"status\":\"OK\"}"));
        } else if (path.endsWith(".png")) {
            send(ex, "image/png", png(path));
        } else if (path.startsWith("/ads/")) {
            mp3(ex, 77);      // about 2 s, then the end
        } else if (path.startsWith("/stream/")) {
            mp3(ex, 0);       // endless
        } else {
            send(ex, "text/plain", new byte[0], 404);
        }
    }

    /**
     * Every station in the getRadios shape: FM of the cities, internet (city_id 0) and abroad
     * (city_id = country code), each with its city name and time zone.
     */
    private static JsonArray stations() throws IOException {
        JsonArray all = new JsonArray();
        Map<String, JsonObject> cities = new HashMap<>();
        for (JsonElement c : read("cities.json").getAsJsonArray()) cities.put(field(c, "id"), c.getAsJsonObject());
        for (JsonElement e : read("fm.json").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            JsonObject city = cities.get(field(s, "city_id"));
            s.add("city", city.get("name"));
            s.add("timezone", city.get("timezone"));
            all.add(s);
        }
        for (JsonElement e : read("internet.json").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            s.addProperty("city_id", 0);
            s.addProperty("city", "");
            s.addProperty("timezone", "");
            all.add(s);
        }
        for (JsonElement e : read("abroad.json").getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            JsonObject s = new JsonObject();
            s.add("id", a.get("id"));
            s.add("name", a.get("name"));
            s.add("sortname", a.get("name"));
            s.add("url_audio", a.get("url"));
            s.addProperty("fm_radio", 0);
            JsonObject image = new JsonObject();
            image.add("original", a.get("country_flag"));
            s.add("image", image);
            s.add("jenres", new JsonArray());
            s.add("city_id", a.get("country"));
            s.add("country", a.get("country"));
            s.add("city", a.get("city"));
            s.add("timezone", a.get("timezone"));
            all.add(s);
        }
        return all;
    }

    /** Genre 0 and the genres that the given stations have. */
    private static JsonArray genresOf(JsonArray radios) throws IOException {
        TreeSet<Integer> used = new TreeSet<>(Collections.singleton(0));
        for (JsonElement s : radios)
            for (JsonElement g : s.getAsJsonObject().getAsJsonArray("jenres")) used.add(g.getAsInt());
        JsonArray genres = new JsonArray();
        for (JsonElement g : read("genres.json").getAsJsonArray())
            if (used.contains(g.getAsJsonObject().get("id").getAsInt())) genres.add(g);
        return genres;
    }

    private static String field(JsonElement e, String name) {
        return e.getAsJsonObject().get(name).getAsString();
    }

    private static JsonElement read(String file) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(DATA + file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("DATA", data);
        return o;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void json(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        send(ex, type, bytes, 200);
    }

    private static void send(HttpExchange ex, String type, byte[] bytes, int code) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A 70x70 square of one colour, picked by the path (one colour per station or country). */
    private static byte[] png(String path) throws IOException {
        int[] pixels = new int[70 * 70];
        Arrays.fill(pixels, java.awt.Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.85f));
        BufferedImage image = new BufferedImage(70, 70, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 70, 70, pixels, 0, 70);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) of silence: the given count, or endless (0)
     * as fast as the player reads, which keeps it READY under Robolectric's ShadowAudioTrack.
     */
    private static void mp3(HttpExchange ex, int frames) throws IOException {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0x64;
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, frames * 417L);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; frames == 0 || i < frames; i++) out.write(frame);
        } catch (IOException closedByPlayer) {
            // the player stopped reading
        }
    }
}
