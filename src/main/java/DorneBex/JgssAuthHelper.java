/*
 * Logs in to Kerberos through JAAS with an in-memory configuration, then builds the parent's
 * GSSAPI SaslClient while running as the resulting Subject, and wraps that client so each
 * challenge is also evaluated as the same Subject. Every createSaslClient call performs a fresh
 * login, and no Subject is kept between calls. Failures from the login and from the privileged
 * actions reach the caller as SaslException.
 */
package DorneBex;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * The SASL GSSAPI method of AuthScheme=KERBEROS with UseJGSS: it logs in with the JDK's Kerberos
 * login module from the ticket cache (KerberosTicketCache, else the default one) and runs the
 * GSSAPI exchange as that subject.
 */
class JgssAuthHelper extends KerberosAuthHelper {

    /**
     * Null or empty means the login module's default cache location is used.
     */
    private final String ticketCache;

    JgssAuthHelper(ConnectionContext context) {
        super(context);
        this.ticketCache = context.getProperty("KerberosTicketCache"); //$NON-NLS-1$
    }

    @Override
    public SaslClient createSaslClient(Map<String, String> properties) throws SaslException {
        // The login must come first because the JDK's GSSAPI client looks for its Kerberos
        // credentials in the Subject of the running access-control context.
        Subject subject = login();
        // Inside the lambda, super.createSaslClient still runs KerberosAuthHelper's version, so
        // setClientMode(true) must have been called beforehand or this throws.
        SaslClient client = as(subject, () -> super.createSaslClient(properties));
        // Each step of the exchange needs the subject's credentials.
        return new SaslClient() {
            public String getMechanismName() {
                return client.getMechanismName();
            }

            public boolean hasInitialResponse() {
                return client.hasInitialResponse();
            }

            // Producing and answering GSSAPI tokens needs the Kerberos tickets, so each call runs
            // inside doAs.
            public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
                return as(subject, () -> client.evaluateChallenge(challenge));
            }

            public boolean isComplete() {
                return client.isComplete();
            }

            // Wrap and unwrap work on the security context that is already established, and they
            // run outside doAs.
            public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
                return client.unwrap(incoming, offset, len);
            }

            public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
                return client.wrap(outgoing, offset, len);
            }

            public Object getNegotiatedProperty(String propName) {
                return client.getNegotiatedProperty(propName);
            }

            public void dispose() throws SaslException {
                client.dispose();
            }
        };
    }

    private Subject login() throws SaslException {
        // With useTicketCache and doNotPrompt, the login only takes a ticket that already exists;
        // without one it fails rather than asking for a password, which the null callback handler
        // could not supply anyway.
        final Map<String, String> options = new HashMap<String, String>();
        options.put("useTicketCache", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        options.put("doNotPrompt", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!CoreUtils.isEmpty(this.ticketCache)) {
            options.put("ticketCache", this.ticketCache); //$NON-NLS-1$
        }
        // The same single entry is returned for any application name, so the name passed to
        // LoginContext only labels the login.
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", //$NON-NLS-1$
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        try {
            // The login fills the fresh Subject, and getSubject returns it holding the ticket's
            // principal and credentials.
            LoginContext login = new LoginContext("DorneBex", new Subject(), null, configuration); //$NON-NLS-1$
            login.login();
            return login.getSubject();
        } catch (Exception e) {
            throw new SaslException("Kerberos login failed: " + CoreUtils.errorMessage(e), e); //$NON-NLS-1$
        }
    }

    /**
     * Unwraps PrivilegedActionException: a SaslException thrown by the action is rethrown as it
     * is, and any other checked exception becomes a SaslException carrying its message and cause.
     */
    private static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws SaslException {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException() instanceof SaslException ? (SaslException) e.getException()
                    : new SaslException(CoreUtils.errorMessage(e.getException()), e.getException());
        }
    }
}
