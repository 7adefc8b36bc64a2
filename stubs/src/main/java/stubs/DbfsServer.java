// Stands in for the DBFS REST API (mkdirs, put, delete) that the upload path of executeBatch calls; it keeps the files in a local folder.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * An HTTPS server on 127.0.0.1 that answers POST /api/2.0/dbfs/mkdirs and /delete (JSON bodies
 * with "path") and /put (a multipart form with the field "path" and the file "contents"). The
 * DBFS path /x is the file x of the root folder, which DbfsFileSystem reads for Spark.
 */
public final class DbfsServer {

    private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"");

    private final File root;
    private final HttpsServer server;
    private int failNext;

    private DbfsServer(File root, HttpsServer server) {
        this.root = root;
        this.server = server;
    }

    public static DbfsServer start(File root, int port, File keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, Certificates.PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, Certificates.PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        root.mkdirs();
        DbfsServer dbfs = new DbfsServer(root, https);
        https.createContext("/api/2.0/dbfs/", dbfs::handle);
        https.start();
        return dbfs;
    }

    public File getRoot() {
        return this.root;
    }

    // The next put is answered with this status (503 or 429) and Retry-After: 0.
    public synchronized void failNextPut(int status) {
        this.failNext = status;
    }

    public void stop() {
        this.server.stop(0);
    }

    /**
     * The Authorization header is never checked, unlike the DBFS API, which rejects requests
     * without valid credentials.
     */
    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String answer = "{}";
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String operation = exchange.getRequestURI().getPath().substring("/api/2.0/dbfs/".length());
            synchronized (this) {
                if (this.failNext != 0 && operation.equals("put")) {
                    status = this.failNext;
                    this.failNext = 0;
                    exchange.getResponseHeaders().add("Retry-After", "0");
                    answer = "{\"error_code\":\"TEMPORARILY_UNAVAILABLE\"}";
                }
            }
            if (status == 200) {
                if (operation.equals("put")) {
                    // An existing file is always overwritten; DBFS put fails with
                    // RESOURCE_ALREADY_EXISTS unless overwrite is true.
                    put(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                } else if (operation.equals("mkdirs")) {
                    file(jsonPath(body)).mkdirs();
                } else if (operation.equals("delete")) {
                    // Deletes recursively whatever the request says, whereas DBFS refuses to
                    // delete a non-empty directory unless recursive is true.
                    delete(file(jsonPath(body)));
                } else {
                    status = 404;
                    answer = "{\"error_code\":\"ENDPOINT_NOT_FOUND\"}";
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"error_code\":\"INVALID_PARAMETER_VALUE\",\"message\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private File file(String path) {
        return new File(this.root, path);
    }

    private static String jsonPath(byte[] body) {
        Matcher m = PATH.matcher(new String(body, StandardCharsets.UTF_8));
        if (!m.find()) {
            throw new IllegalArgumentException("no path");
        }
        return m.group(1);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    // The parts of the form, read as ISO-8859-1 so that the file's bytes pass unchanged.
    private void put(String contentType, byte[] body) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String form = new String(body, StandardCharsets.ISO_8859_1);
        String path = null;
        byte[] contents = null;
        for (String part : form.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            if (!name.find()) {
                continue;
            }
            String value = part.substring(headerEnd + 4, part.length() - 2);
            if (name.group(1).equals("path")) {
                path = value;
            } else if (name.group(1).equals("contents")) {
                contents = value.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (path == null || contents == null) {
            throw new IllegalArgumentException("path and contents are required");
        }
        File target = file(path);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), contents);
    }
}
