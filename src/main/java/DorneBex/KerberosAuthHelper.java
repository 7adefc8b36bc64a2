package DorneBex;

import java.util.Map;

import javax.security.sasl.SaslClient;

/**
 * The SASL GSSAPI method of AuthScheme=KERBEROS.
 */
class KerberosAuthHelper implements SaslTransport.Helper {

    KerberosAuthHelper(ConnectionContext context) {
        throw new UnsupportedOperationException("KerberosAuthHelper"); //$NON-NLS-1$
    }

    void setClientMode(boolean clientMode) {
        throw new UnsupportedOperationException("setClientMode"); //$NON-NLS-1$
    }

    @Override
    public SaslClient createSaslClient(Map<String, String> properties) {
        throw new UnsupportedOperationException("createSaslClient"); //$NON-NLS-1$
    }
}
