package DorneBex;

/**
 * An HTTP request of the REST client: its URL, headers and authorisation.
 */
class RestRequest {

    void setPoolKey(String poolKey) {
        throw new UnsupportedOperationException("setPoolKey"); //$NON-NLS-1$
    }

    void setHttpVersion(String version) {
        throw new UnsupportedOperationException("setHttpVersion"); //$NON-NLS-1$
    }

    void setUrl(String url) {
        throw new UnsupportedOperationException("setUrl"); //$NON-NLS-1$
    }

    void setAuthorization(String authorization) {
        throw new UnsupportedOperationException("setAuthorization"); //$NON-NLS-1$
    }

    void setContentType(String contentType) {
        throw new UnsupportedOperationException("setContentType"); //$NON-NLS-1$
    }

    void setAccept(String accept) {
        throw new UnsupportedOperationException("setAccept"); //$NON-NLS-1$
    }

    void addHeader(String name, String value) {
        throw new UnsupportedOperationException("addHeader"); //$NON-NLS-1$
    }

    void setLogger(ContextLogger logger) {
        throw new UnsupportedOperationException("setLogger"); //$NON-NLS-1$
    }
}
