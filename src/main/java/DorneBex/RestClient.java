package DorneBex;

/**
 * Sends a RestRequest: a JSON body, or a multipart form with a file.
 */
class RestClient {

    RestClient(RestRequest request, boolean secure) {
        throw new UnsupportedOperationException("RestClient"); //$NON-NLS-1$
    }

    void setBody(String body) {
        throw new UnsupportedOperationException("setBody"); //$NON-NLS-1$
    }

    void addFormField(String name, String value) {
        throw new UnsupportedOperationException("addFormField"); //$NON-NLS-1$
    }

    void addFile(String name, String path) {
        throw new UnsupportedOperationException("addFile"); //$NON-NLS-1$
    }

    String send() throws ProviderException {
        throw new UnsupportedOperationException("send"); //$NON-NLS-1$
    }

    String sendMultipart() throws ProviderException {
        throw new UnsupportedOperationException("sendMultipart"); //$NON-NLS-1$
    }
}
