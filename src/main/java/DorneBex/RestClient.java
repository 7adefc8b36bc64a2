package DorneBex;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sends a RestRequest as a POST: a JSON body, or a multipart form with a file. An answer the
 * server asks to be retried (429, 503) raises a RecoverableException carrying its Retry-After, any
 * other failure a ProviderException.
 */
class RestClient {

    // One HTTP client a pool key, so that requests of one key reuse their connections.
    private static final Map<String, HttpClient> CLIENTS = new HashMap<String, HttpClient>();

    private final RestRequest request;
    private String body = ""; //$NON-NLS-1$
    private final List<String[]> formFields = new ArrayList<String[]>();
    private final List<String[]> files = new ArrayList<String[]>();

    // Every caller sends over https; the server's certificate is checked against the JVM's trust
    // store by the JDK's client.
    RestClient(RestRequest request, boolean secure) {
        this.request = request;
    }

    void setBody(String body) {
        this.body = body;
    }

    void addFormField(String name, String value) {
        this.formFields.add(new String[]{name, value});
    }

    void addFile(String name, String path) {
        this.files.add(new String[]{name, path});
    }

    String send() throws ProviderException {
        return post(this.request.contentType, this.body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    String sendMultipart() throws ProviderException {
        String boundary = "----" + UUID.randomUUID(); //$NON-NLS-1$
        try {
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            for (String[] field : this.formFields) {
                form.write(CoreUtils.encode("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" //$NON-NLS-1$ //$NON-NLS-2$
                        + field[0] + "\"\r\n\r\n" + field[1] + "\r\n")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (String[] file : this.files) {
                Path path = Paths.get(file[1]);
                form.write(CoreUtils.encode("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" //$NON-NLS-1$ //$NON-NLS-2$
                        + file[0] + "\"; filename=\"" + path.getFileName() //$NON-NLS-1$
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")); //$NON-NLS-1$
                form.write(Files.readAllBytes(path));
                form.write(CoreUtils.encode("\r\n")); //$NON-NLS-1$
            }
            form.write(CoreUtils.encode("--" + boundary + "--\r\n")); //$NON-NLS-1$ //$NON-NLS-2$
            return post(this.request.contentType + "; boundary=" + boundary, form.toByteArray()); //$NON-NLS-1$
        } catch (java.io.IOException e) {
            throw new ProviderException("RestClient", CoreUtils.errorMessage(e), e); //$NON-NLS-1$
        }
    }

    private String post(String contentType, byte[] content) throws ProviderException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(this.request.url))
                .POST(HttpRequest.BodyPublishers.ofByteArray(content))
                .header("Content-Type", contentType); //$NON-NLS-1$
        if (this.request.authorization != null) {
            builder.header("Authorization", this.request.authorization); //$NON-NLS-1$
        }
        if (this.request.accept != null) {
            builder.header("Accept", this.request.accept); //$NON-NLS-1$
        }
        for (Map.Entry<String, String> header : this.request.headers.entrySet()) {
            // The JDK's client keeps its connections alive itself and refuses to be told so.
            if (!header.getKey().equalsIgnoreCase("Connection")) { //$NON-NLS-1$
                builder.header(header.getKey(), header.getValue());
            }
        }
        log("POST " + this.request.url); //$NON-NLS-1$
        HttpResponse<String> response;
        try {
            response = client().send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ProviderException("RestClient", CoreUtils.errorMessage(e), e); //$NON-NLS-1$
        } catch (Exception e) {
            throw new ProviderException("RestClient", CoreUtils.errorMessage(e), e); //$NON-NLS-1$
        }
        int status = response.statusCode();
        log("HTTP " + status + " " + response.body()); //$NON-NLS-1$ //$NON-NLS-2$
        if (status == 429 || status == 503) {
            // Retry-After is given in seconds.
            int retryAfter = CoreUtils.toInt(response.headers().firstValue("Retry-After").orElse(null), 0) * 1000; //$NON-NLS-1$
            throw new RecoverableException("RestClient", //$NON-NLS-1$
                    Messages.format("The server asked to retry the request: HTTP {0} {1}", status, response.body()), retryAfter);
        }
        if (status < 200 || status >= 300) {
            throw new ProviderException("RestClient", //$NON-NLS-1$
                    Messages.format("The request failed: HTTP {0} {1}", status, response.body()));
        }
        return response.body();
    }

    private HttpClient client() {
        synchronized (CLIENTS) {
            HttpClient client = CLIENTS.get(this.request.poolKey);
            if (client == null) {
                client = HttpClient.newBuilder()
                        .version("1.1".equals(this.request.httpVersion) ? HttpClient.Version.HTTP_1_1 : HttpClient.Version.HTTP_2) //$NON-NLS-1$
                        .build();
                CLIENTS.put(this.request.poolKey, client);
            }
            return client;
        }
    }

    private void log(String message) {
        if (this.request.logger != null) {
            this.request.logger.log(3, LogCategory.GENERAL.withSource("RestClient"), message); //$NON-NLS-1$
        }
    }
}
