// A local stand-in for the Dropbox API server (api.dropboxapi.com, content.dropboxapi.com):
// HTTPS on 127.0.0.1:443, serving a real local folder for the calls the app makes
// (users/get_current_account, files/list_folder, files/get_thumbnail = the image's own bytes,
// files/download). Only the token given to start() passes (else 401); a missing path is 409.
// The test JVM resolves the Dropbox hosts here and trusts src/test/resources/dropbox (pom
// test.jvm.args); Robolectric tests using it need @ConscryptMode(OFF).
package com.telnodex.dropboxstandin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxStandIn {
    private static final String ACCOUNT = "{\"account_id\":\"dbid:standin0000000000000000000000000000\","
            + "\"name\":{\"given_name\":\"\",\"surname\":\"\",\"familiar_name\":\"\",\"display_name\":\"\",\"abbreviated_name\":\"\"},"
            + "\"email\":\"\",\"email_verified\":false,\"disabled\":false,\"locale\":\"en\",\"referral_link\":\"\",\"is_paired\":false,"
            + "\"account_type\":{\".tag\":\"basic\"},\"root_info\":{\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}";
    private static final String BAD_TOKEN = "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}";
    private static final String NOT_FOUND = "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";

    private final File root;
    private final String token;
    private HttpsServer server;

    public DropboxStandIn(File root, String token) {
        this.root = root;
        this.token = token;
    }

    /** Starts serving {@code root} on 127.0.0.1:443 to requests that carry {@code token}. */
    public static DropboxStandIn start(File root, String token) throws Exception {
        DropboxStandIn s = new DropboxStandIn(root, token);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = DropboxStandIn.class.getResourceAsStream("/dropbox/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.server.createContext("/2/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String call = ex.getRequestURI().getPath();
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "application/json", null, BAD_TOKEN.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (call.equals("/2/users/get_current_account")) {
                send(ex, 200, "application/json", null, ACCOUNT.getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean rpc = call.equals("/2/files/list_folder");
            if (!rpc && !call.equals("/2/files/download") && !call.equals("/2/files/get_thumbnail")) {
                send(ex, 400, "text/plain", null, ("Unknown call " + call).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String arg = rpc ? new String(body, StandardCharsets.UTF_8) : new String(
                    ex.getRequestHeaders().getFirst("Dropbox-API-Arg").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String path = pathOf(arg);
            StringBuilder display = new StringBuilder();
            File f = resolve(path, display);
            if (f == null || (rpc ? !f.isDirectory() : !f.isFile())) {
                send(ex, 409, "application/json", null, NOT_FOUND.getBytes(StandardCharsets.UTF_8));
            } else if (rpc) {
                StringBuilder json = new StringBuilder("{\"entries\":[");
                File[] children = f.listFiles();
                Arrays.sort(children);
                for (int i = 0; i < children.length; i++) {
                    json.append(i > 0 ? "," : "").append(metadata(children[i], display + "/" + children[i].getName()));
                }
                // Dropbox can split a listing over several replies, with has_more true and a
                // cursor for the next call. Here every entry comes in one reply, has_more is
                // always false and the cursor is a fixed string.
                json.append("],\"cursor\":\"c\",\"has_more\":false}");
                send(ex, 200, "application/json", null, json.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/octet-stream", metadata(f, display.toString()), Files.readAllBytes(f.toPath()));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", null, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Finds the file for a Dropbox path ("" is the root), ignoring case as Dropbox does. */
    private File resolve(String path, StringBuilder display) {
        File f = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            File found = null;
            File[] children = f.listFiles();
            for (File c : children == null ? new File[0] : children) {
                if (c.getName().equalsIgnoreCase(part)) found = c;
            }
            if (found == null) return null;
            display.append('/').append(found.getName());
            f = found;
        }
        return f;
    }

    private static String metadata(File f, String display) {
        // The id comes from a hash of the display path, so a file that is moved or renamed gets a
        // new id here. Dropbox keeps an id with its file.
        String common = ",\"name\":" + str(f.getName()) + ",\"id\":" + str("id:" + Integer.toHexString(display.hashCode()));
        String paths = ",\"path_lower\":" + str(display.toLowerCase()) + ",\"path_display\":" + str(display) + "}";
        if (f.isDirectory()) return "{\".tag\":\"folder\"" + common + paths;
        // Every file reports the same fixed modified times and rev, where Dropbox gives each file
        // its own.
        return "{\".tag\":\"file\"" + common + ",\"client_modified\":\"2020-01-01T00:00:00Z\","
                + "\"server_modified\":\"2020-01-01T00:00:00Z\",\"rev\":\"000000001\",\"size\":" + f.length() + paths;
    }

    /** A JSON string literal, everything outside printable ASCII escaped (fit for a header). */
    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String pathOf(String json) throws Exception {
        JsonParser p = new JsonFactory().createParser(json);
        p.nextToken();
        while (p.nextToken() == JsonToken.FIELD_NAME) {
            String name = p.getCurrentName();
            p.nextToken();
            if (name.equals("path")) return p.getText();
            p.skipChildren();
        }
        throw new IllegalArgumentException("no path in " + json);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, String result, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (result != null) ex.getResponseHeaders().set("Dropbox-API-Result", result);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
