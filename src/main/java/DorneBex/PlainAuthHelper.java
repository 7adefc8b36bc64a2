/*
 * Creates the JDK's PLAIN SaslClient with a callback handler that answers the name and password
 * prompts from the values given at construction.
 */
package DorneBex;

import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * The SASL PLAIN method (AuthScheme PLAIN and LDAP): the user and password sent as they are, on
 * the JDK's PLAIN client.
 */
class PlainAuthHelper implements SaslTransport.Helper {

    private final String user;
    private final String password;

    PlainAuthHelper(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public SaslClient createSaslClient(Map<String, String> properties) throws SaslException {
        // The protocol and server names are fixed as hive and localhost, and the null
        // authorization id means none is sent. PLAIN puts only the credentials in its message.
        return Sasl.createSaslClient(new String[]{"PLAIN"}, null, "hive", "localhost", properties, //$NON-NLS-1$
                callbacks -> {
                    // Each callback is answered in turn; a callback of any other type makes the
                    // handler throw UnsupportedCallbackException, and the PLAIN client then fails.
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            ((NameCallback) callback).setName(this.user);
                        } else if (callback instanceof PasswordCallback) {
                            ((PasswordCallback) callback).setPassword(this.password.toCharArray());
                        } else {
                            throw new UnsupportedCallbackException(callback);
                        }
                    }
                });
    }
}
