/*
 * Wraps an underlying Thrift transport in a TSaslClientTransport that is built anew in every
 * open(); setQop must come before open() for the QOP to reach the SASL client, and read, write and
 * flush go to the SASL transport, so they need open() to have run first.
 */
package DorneBex;

import java.util.HashMap;
import java.util.Map;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TSaslClientTransport;
import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TTransport;
import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TTransportException;

/**
 * A SASL-authenticated transport over another one. The SASL client comes from the helper each
 * time the transport opens, so a closed transport can open again.
 */
class SaslTransport extends TTransport {

    /**
     * Makes the SASL client of one authentication method.
     */
    interface Helper {
        SaslClient createSaslClient(Map<String, String> properties) throws SaslException;
    }

    private final TTransport underlying;
    private final Helper helper;
    private String qop;
    /**
     * Null until the first open(); each later open() replaces it with a new one.
     */
    private TSaslClientTransport sasl;

    SaslTransport(TTransport underlying, Helper helper) {
        this.underlying = underlying;
        this.helper = helper;
    }

    void setQop(String qop) {
        this.qop = qop;
    }

    @Override
    public boolean isOpen() {
        return this.sasl != null && this.sasl.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        // A new map on each open, left empty when no QOP was set, so the helper then sees no QOP
        // property.
        Map<String, String> properties = new HashMap<String, String>();
        if (this.qop != null) {
            properties.put(Sasl.QOP, this.qop);
        }
        try {
            this.sasl = new TSaslClientTransport(this.helper.createSaslClient(properties), this.underlying);
        } catch (SaslException e) {
            // Wrapped so that a failure to make the SASL client reaches callers as the transport's
            // own exception type.
            throw new TTransportException(e);
        }
        this.sasl.open();
    }

    @Override
    public void close() {
        // Before any open() there is no SASL transport, so the underlying one is closed directly.
        if (this.sasl != null) {
            this.sasl.close();
        } else {
            this.underlying.close();
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        return this.sasl.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        this.sasl.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        this.sasl.flush();
    }
}
