package DorneBex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request of the REST client: its URL, headers and authorisation. Requests of one pool
 * key share one HTTP client, and with it their open connections.
 */
class RestRequest {

    String poolKey;
    String httpVersion;
    String url;
    String authorization;
    String contentType;
    String accept;
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    ContextLogger logger;

    void setPoolKey(String poolKey) {
        this.poolKey = poolKey;
    }

    void setHttpVersion(String version) {
        this.httpVersion = version;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    void setAccept(String accept) {
        this.accept = accept;
    }

    void addHeader(String name, String value) {
        this.headers.put(name, value);
    }

    void setLogger(ContextLogger logger) {
        this.logger = logger;
    }
}
