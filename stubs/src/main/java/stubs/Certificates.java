// Makes this run's TLS key and certificate (for 127.0.0.1 and localhost) with the JDK's keytool, for the local servers.
package stubs;

import java.io.File;

/**
 * A key store holding the servers' key and self-signed certificate, and a trust store holding
 * the certificate, both PKCS12 with the password "changeit". trust() makes the trust store the
 * JVM's, so that clients check the servers against it.
 */
public final class Certificates {

    public static final String PASSWORD = "changeit";

    private Certificates() {
    }

    // Made once a folder: the key store, then the trust store.
    public static synchronized File[] create(File dir) throws Exception {
        File keyStore = new File(dir, "keystore.p12");
        File trustStore = new File(dir, "truststore.p12");
        if (!trustStore.exists()) {
            dir.mkdirs();
            File cert = new File(dir, "server.crt");
            keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keyStore.getPath(),
                    "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(),
                    "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        return new File[]{keyStore, trustStore};
    }

    public static void trust(File trustStore) {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }
}
