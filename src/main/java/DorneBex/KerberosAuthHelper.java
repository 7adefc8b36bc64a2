package DorneBex;

import java.util.Map;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * The SASL GSSAPI method of AuthScheme=KERBEROS: the JDK's GSSAPI client for the service
 * KerberosServiceName (default hive) on the server, with the credentials the JVM's Kerberos
 * login gives (its JAAS configuration or ticket cache).
 */
class KerberosAuthHelper implements SaslTransport.Helper {

    protected final String service;
    protected final String host;
    private boolean clientMode;

    KerberosAuthHelper(ConnectionContext context) {
        this.service = CoreUtils.ifEmpty(context.getProperty("KerberosServiceName"), "hive"); //$NON-NLS-1$ //$NON-NLS-2$
        // With failover hosts the server is a list; the first is the one the ticket is for.
        this.host = CoreUtils.split(CoreUtils.ifEmpty(context.getProperty("server"), "localhost"), true, ",")[0]; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    // Only the client side is made here.
    void setClientMode(boolean clientMode) {
        this.clientMode = clientMode;
    }

    @Override
    public SaslClient createSaslClient(Map<String, String> properties) throws SaslException {
        if (!this.clientMode) {
            throw new SaslException("Only the client side of GSSAPI is supported"); //$NON-NLS-1$
        }
        return Sasl.createSaslClient(new String[]{"GSSAPI"}, null, this.service, this.host, properties, null); //$NON-NLS-1$
    }
}
