/*
 * Runs the Thrift server stub with Kerberos in a child JVM, waits until its log reports it is
 * listening, and points this JVM's krb5.conf at the KDC files in the shared directory. Connections
 * are then opened in two ways and the session user is read back each time. One way uses UseJGSS
 * with an explicit ticket cache; the other uses the JVM's GSSAPI login through a JAAS entry. A
 * nonexistent ticket cache must make the login fail.
 */
package DorneBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Kdc;
import stubs.SparkThriftServer;

public class KerberosTest {

    private static Process server;
    private static File kerberos;
    private static int port;

    // Hadoop security is read once per JVM, so the Kerberos server runs in a JVM of its own,
    // started as the README starts it, with the KDC beside it.
    @BeforeClass
    public static void startServer() throws Exception {
        // A directory named by the current time keeps each run's files apart.
        File dir = new File("target/spark-kerberos-" + System.currentTimeMillis()).getAbsoluteFile();
        dir.mkdirs();
        kerberos = new File(dir, "kerberos");
        // The Thrift port and the KDC port are each picked free here and passed to the child as
        // system properties.
        port = SparkThriftServer.freePort();
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Only the --add-opens arguments are copied, so the child has the same module access as
        // this JVM.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-opens")) {
                command.add(arg);
            }
        }
        command.addAll(Arrays.asList("-Dhive.server2.thrift.port=" + port, "-Dstubs.kdc.port=" + SparkThriftServer.freePort(),
                "-Dstubs.dir=" + dir, "-classpath", System.getProperty("java.class.path"), "stubs.SparkThriftServer"));
        File log = new File(dir, "server.log");
        server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // 300000 ms is a five-minute deadline. The whole log is reread every 500 ms, and a child
        // that exits early fails at once, with its log in the message.
        long end = System.currentTimeMillis() + 300000;
        while (!new String(Files.readAllBytes(log.toPath())).contains("Spark Thrift Server listening")) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                fail("the Kerberos server did not start: " + new String(Files.readAllBytes(log.toPath())));
            }
            Thread.sleep(500);
        }
        System.setProperty("java.security.krb5.conf", Kdc.krb5Conf(kerberos).getPath());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Waits after destroy so the child has exited before the class finishes.
        server.destroy();
        server.waitFor();
    }

    // The principal's host is the server property taken literally.
    private static String currentUser(String... properties) throws Exception {
        // Caller properties come after the defaults, so they can replace them.
        List<String> all = new ArrayList<String>(Arrays.asList("server=localhost", "port=" + port, "AuthScheme=KERBEROS"));
        all.addAll(Arrays.asList(properties));
        HiveDataContext data = ConnectionTest.open(all.toArray(new String[0]));
        try {
            return QueryTest.run(data, "SELECT current_user()").get(0);
        } finally {
            data.close();
        }
    }

    @Test
    public void jgssHelper() throws Exception {
        assertEquals("alice", currentUser("UseJGSS=true", "KerberosTicketCache=" + Kdc.ticketCache(kerberos)));
    }

    // The JVM's own Kerberos login. A test can't set KRB5CCNAME, so a JAAS entry for the GSSAPI
    // client names the ticket cache instead.
    @Test
    public void kerberosHelper() throws Exception {
        // The JAAS configuration is global to the JVM, so it is saved here and restored in
        // finally.
        Configuration previous = Configuration.getConfiguration();
        Map<String, String> options = new HashMap<String, String>();
        options.put("useTicketCache", "true");
        options.put("doNotPrompt", "true");
        options.put("ticketCache", Kdc.ticketCache(kerberos).getPath());
        Configuration.setConfiguration(new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // Answers only for the GSSAPI initiator entry name; null for any other name means
                // no entry.
                return !name.equals("com.sun.security.jgss.krb5.initiate") ? null : new AppConfigurationEntry[]{
                    new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        });
        // With false, JGSS may get credentials through its own JAAS login instead of requiring
        // them in the current Subject.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        try {
            assertEquals("alice", currentUser());
        } finally {
            System.clearProperty("javax.security.auth.useSubjectCredsOnly");
            Configuration.setConfiguration(previous);
        }
    }

    @Test
    public void missingTicketCache() throws Exception {
        try {
            // A file that was never created in the Kerberos directory.
            currentUser("UseJGSS=true", "KerberosTicketCache=" + new File(kerberos, "nosuch.cache"));
            fail("the login should fail");
        } catch (ProviderException e) {
            // The message is passed as the assertion text, so a failure shows what the login
            // actually reported.
            assertTrue(e.getMessage(), e.getMessage().contains("Kerberos login failed"));
        }
    }
}
