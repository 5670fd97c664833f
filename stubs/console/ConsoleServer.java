// Stand-in for the SDK's console server, which cannot be had here: a small HTTP server (the JDK's
// own) on a free port of this machine. It answers api/getConfigs per API key from its settings file
// and takes the app icon and the session uploads, keeping what it gets under its data folder.
package console;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Answers are {"status": "OK", "data": {...}} or {"status": "ERR", "errorCode": ...}; an unknown
 * API key gets INVALID_API_KEY. What a key's app sent lies in dataFolder/KEY: icon.png, and for
 * each session SESSION/meta.json, SESSION/events.stream and SESSION/screens.bin.
 */
public class ConsoleServer {
    public final JSONObject settings;
    public final File dataFolder;
    public HttpServer server;

    public ConsoleServer(File settingsFile, File dataFolder) throws Exception {
        this.settings = new JSONObject(new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8));
        this.dataFolder = dataFolder;
    }

    /**
     * Starts serving and returns the console's address, such as http://127.0.0.1:PORT/.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/getConfigs", handler((key, exchange, body) -> new JSONObject().put("data", settings.getJSONObject(key))));
        server.createContext("/api/uploadAppIcon", handler((key, exchange, body) -> {
            byte[] icon = Base64.getDecoder().decode(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("iconBase64"));
            write(new File(folder(key), "icon.png"), icon, false);
            return new JSONObject().put("data", new JSONObject().put("bytes", icon.length));
        }));
        server.createContext("/api/uploadMeta", handler((key, exchange, body) -> {
            write(new File(session(key, exchange), "meta.json"), body, false);
            boolean video = settings.getJSONObject(key).optBoolean("allowSaveVideo", false);
            return new JSONObject().put("data", new JSONObject().put("canUploadVideo", video));
        }));
        server.createContext("/api/uploadStream", handler((key, exchange, body) -> {
            write(new File(session(key, exchange), "events.stream"), body, true);
            int lines = new String(body, StandardCharsets.UTF_8).split("\n").length;
            return new JSONObject().put("data", new JSONObject().put("events", lines));
        }));
        server.createContext("/api/uploadScreens", handler((key, exchange, body) -> {
            String[] sessions = exchange.getRequestHeaders().getFirst("Session-Id").split(",");
            String[] sizes = exchange.getRequestHeaders().getFirst("Chunk-Sizes").split(",");
            int offset = 0;
            int frames = 0;
            for (int i = 0; i < sessions.length; i++) {
                int size = Integer.parseInt(sizes[i]);
                byte[] chunk = new byte[size];
                System.arraycopy(body, offset, chunk, 0, size);
                write(new File(new File(folder(key), sessions[i]), "screens.bin"), chunk, true);
                frames += countFrames(chunk);
                offset += size;
            }
            return new JSONObject().put("data", new JSONObject().put("frames", frames));
        }));
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What the console holds: a line for each file it received, with its size, and the events or
     * frames that it holds.
     */
    public String describe() throws Exception {
        StringBuilder result = new StringBuilder();
        describe(dataFolder, "", result);
        return result.toString();
    }

    public void describe(File file, String path, StringBuilder result) throws Exception {
        File[] children = file.listFiles();
        if (children == null) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            result.append(path).append(": ").append(bytes.length).append(" bytes");
            if (file.getName().equals("events.stream")) {
                for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
                    JSONObject event = new JSONObject(line);
                    result.append("\n    ").append(event.getString("type")).append(' ')
                            .append(event.optString("name", event.optString("className", event.optString("phase"))));
                }
            } else if (file.getName().equals("screens.bin")) {
                result.append(", ").append(countFrames(bytes)).append(" frames");
            }
            result.append('\n');
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children) {
            describe(child, path.isEmpty() ? child.getName() : path + "/" + child.getName(), result);
        }
    }

    /**
     * Frames are records of an 8-byte tick, a 4-byte length and that many image bytes.
     */
    public static int countFrames(byte[] chunk) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(chunk));
        int frames = 0;
        while (in.available() > 0) {
            in.readLong();
            in.skipBytes(in.readInt());
            frames++;
        }
        return frames;
    }

    public File folder(String key) {
        return new File(dataFolder, key);
    }

    public File session(String key, HttpExchange exchange) {
        return new File(folder(key), exchange.getRequestHeaders().getFirst("Session-Id"));
    }

    public static void write(File file, byte[] bytes, boolean append) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file, append);
        out.write(bytes);
        out.close();
    }

    public interface Endpoint {
        JSONObject answer(String apiKey, HttpExchange exchange, byte[] body) throws Exception;
    }

    /**
     * Checks the API key, reads the body and answers with the endpoint's data, or with an error.
     */
    public HttpHandler handler(Endpoint endpoint) {
        return exchange -> {
            JSONObject answer;
            int code = 200;
            try {
                String key = exchange.getRequestHeaders().getFirst("Api-Key");
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (key == null || !settings.has(key)) {
                    answer = new JSONObject().put("status", "ERR").put("errorCode", "INVALID_API_KEY");
                } else {
                    answer = endpoint.answer(key, exchange, body).put("status", "OK");
                }
            } catch (Exception e) {
                answer = new JSONObject();
                code = 500;
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }
}
