package DorneBex;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Makes the SSL sockets of UseSSL. The server's certificate is checked against the JVM's trust
 * store; a client certificate comes from the key store SSLClientCert (of SSLClientCertType,
 * PKCS12 when not given, opened with SSLClientCertPassword), the entry SSLClientCertSubject or
 * else its first key.
 */
class HiveSslFactory {

    private SSLContext sslContext;

    // The sockets name their host themselves, since failover may list several.
    HiveSslFactory(String server, int port) {
    }

    void configure(ConnectionContext context) throws Exception {
        String certificate = context.getProperty("SSLClientCert"); //$NON-NLS-1$
        if (CoreUtils.isEmpty(certificate)) {
            this.sslContext = SSLContext.getDefault();
            return;
        }
        char[] password = CoreUtils.ifEmpty(context.getProperty("SSLClientCertPassword"), "").toCharArray(); //$NON-NLS-1$ //$NON-NLS-2$
        KeyStore keys = KeyStore.getInstance(CoreUtils.ifEmpty(context.getProperty("SSLClientCertType"), "PKCS12")); //$NON-NLS-1$ //$NON-NLS-2$
        try (FileInputStream in = new FileInputStream(certificate)) {
            keys.load(in, password);
        }
        String subject = context.getProperty("SSLClientCertSubject"); //$NON-NLS-1$
        if (!CoreUtils.isEmpty(subject) && !subject.equals("*")) { //$NON-NLS-1$
            // Only the entry of that alias or subject is offered.
            KeyStore chosen = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
            chosen.load(null, password);
            for (String alias : java.util.Collections.list(keys.aliases())) {
                java.security.cert.Certificate cert = keys.getCertificate(alias);
                if (alias.equalsIgnoreCase(subject) || (cert instanceof java.security.cert.X509Certificate
                        && ((java.security.cert.X509Certificate) cert).getSubjectX500Principal().getName().contains(subject))) {
                    chosen.setKeyEntry(alias, keys.getKey(alias, password), password, keys.getCertificateChain(alias));
                }
            }
            keys = chosen;
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        this.sslContext = SSLContext.getInstance("TLS"); //$NON-NLS-1$
        this.sslContext.init(kmf.getKeyManagers(), null, null);
    }

    // A socket over an open connection to the server (directly, or to a tunnel's local end),
    // whose certificate must name host.
    SSLSocket createSocket(java.net.Socket connected, String host, int port) throws java.io.IOException {
        SSLSocket socket = (SSLSocket) this.sslContext.getSocketFactory()
                .createSocket(connected, host, port, true);
        javax.net.ssl.SSLParameters parameters = socket.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS"); //$NON-NLS-1$
        socket.setSSLParameters(parameters);
        socket.startHandshake();
        return socket;
    }
}
