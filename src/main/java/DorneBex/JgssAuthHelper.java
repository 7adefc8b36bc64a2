package DorneBex;

import java.util.Map;

import javax.security.sasl.SaslClient;

/**
 * The SASL GSSAPI method of AuthScheme=KERBEROS.
 */
class JgssAuthHelper implements SaslTransport.Helper {

    JgssAuthHelper(ConnectionContext context) {
        throw new UnsupportedOperationException("JgssAuthHelper"); //$NON-NLS-1$
    }

    void setClientMode(boolean clientMode) {
        throw new UnsupportedOperationException("setClientMode"); //$NON-NLS-1$
    }

    @Override
    public SaslClient createSaslClient(Map<String, String> properties) {
        throw new UnsupportedOperationException("createSaslClient"); //$NON-NLS-1$
    }
}
