package DorneBex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TTransport;
import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TTransportException;

/**
 * The Thrift calls of TransportMode=HTTP, sent as HTTP POSTs to the server's URL: the bytes a call
 * writes go out as one request on flush, and its answer is read back from the response. The
 * config's user and password go as basic authorisation; with usehttpkeepalive the JDK keeps the
 * connection open between calls. An https URL checks the server against the JVM's trust store.
 */
class HttpTransport extends TTransport {

    private final URL url;
    private final String authorization;
    private final boolean keepAlive;
    private final int timeout;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private InputStream response;
    private boolean open;

    HttpTransport(String url, TransportConfig config, ConnectionContext context) throws ProviderException {
        try {
            this.url = new URL(url);
        } catch (java.net.MalformedURLException e) {
            throw new ProviderException("HttpTransport", CoreUtils.errorMessage(e), e); //$NON-NLS-1$
        }
        String credentials = CoreUtils.ifEmpty(config.get("user"), "") + ":" + CoreUtils.ifEmpty(config.get("password"), ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(CoreUtils.encode(credentials)); //$NON-NLS-1$
        this.keepAlive = CoreUtils.toBoolean(config.get("usehttpkeepalive"), false); //$NON-NLS-1$
        this.timeout = CoreUtils.toInt(config.get("timeout"), 60000); //$NON-NLS-1$
    }

    @Override
    public boolean isOpen() {
        return this.open;
    }

    // Each call makes its own request, so opening only marks the transport usable.
    @Override
    public void open() {
        this.open = true;
    }

    @Override
    public void close() {
        this.open = false;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        if (this.response == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No response to read"); //$NON-NLS-1$
        }
        try {
            int read = this.response.read(buf, off, len);
            if (read < 0) {
                throw new TTransportException(TTransportException.END_OF_FILE, "The response ended"); //$NON-NLS-1$
            }
            return read;
        } catch (java.io.IOException e) {
            throw new TTransportException(e);
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        this.request.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        byte[] body = this.request.toByteArray();
        this.request.reset();
        try {
            HttpURLConnection connection = (HttpURLConnection) this.url.openConnection();
            connection.setRequestMethod("POST"); //$NON-NLS-1$
            connection.setConnectTimeout(this.timeout);
            connection.setReadTimeout(this.timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-thrift"); //$NON-NLS-1$ //$NON-NLS-2$
            connection.setRequestProperty("Accept", "application/x-thrift"); //$NON-NLS-1$ //$NON-NLS-2$
            connection.setRequestProperty("Authorization", this.authorization); //$NON-NLS-1$
            if (!this.keepAlive) {
                connection.setRequestProperty("Connection", "close"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new TTransportException("HTTP Response code: " + status); //$NON-NLS-1$
            }
            // The whole answer is read, so that the connection goes back to the keep-alive pool.
            try (InputStream in = connection.getInputStream()) {
                this.response = new java.io.ByteArrayInputStream(in.readAllBytes());
            }
        } catch (java.io.IOException e) {
            throw new TTransportException(e);
        }
    }
}
