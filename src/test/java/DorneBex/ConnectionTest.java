/*
 * Starts a Spark Thrift server stub for the class and provides the helpers that the other tests
 * use. context() builds connection properties from "key=value" strings on top of the local server
 * and port. open() creates and opens a HiveDataContext, and readOne() returns the last column of
 * the first row. The tests check what open detects and applies, connect before and after open, and
 * the messages of failing opens.
 */
package DorneBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SparkThriftServer;

public class ConnectionTest {

    /**
     * Set by startServer and read by context(), so startServer must run before any open.
     */
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts with no extra server settings and returns the port that the server listens on.
        port = SparkThriftServer.start(new HashMap<String, String>());
    }

    static ConnectionContext context(String... properties) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("server", "127.0.0.1");
        map.put("port", String.valueOf(port));
        for (String p : properties) {
            // Splits at the first '=', so "ServerConfigurations=spark.sql.shuffle.partitions=3"
            // gives the key ServerConfigurations and the value "spark.sql.shuffle.partitions=3".
            int eq = p.indexOf('=');
            // A given property replaces an earlier entry, including server and port.
            map.put(p.substring(0, eq), p.substring(eq + 1));
        }
        return new ConnectionContext(map, "Spark", null);
    }

    static HiveDataContext open(String... properties) throws Exception {
        HiveDataContext data = new HiveDataContext(context(properties));
        data.open();
        return data;
    }

    static String readOne(HiveDataContext data, String sql) throws Exception {
        ResultCursor cursor = data.executeStatement(data.connection, data.settings, sql);
        try {
            assertTrue(cursor.next());
            // "set key" returns the key and value as two columns, so the last column is the value.
            // For a one-column SELECT, the last column is the only one.
            return (String) cursor.getValue(cursor.getColumnCount() - 1, java.sql.Types.VARCHAR);
        } finally {
            // Closed in finally, so a failed assertion still releases the cursor.
            cursor.close();
        }
    }

    @Test
    public void openDetectsServerAndAppliesSettings() throws Exception {
        HiveDataContext data = new HiveDataContext(
                context("database=default", "ServerConfigurations=spark.sql.shuffle.partitions=3"));
        data.open();
        try {
            assertEquals("3.5.1", data.context.getProperty("_serverversion"));
            assertEquals(6, data.connection.protocolVersion);
            assertEquals(1, data.connection.serverType);
            // Shows that ServerConfigurations became a session setting when the context opened.
            assertEquals("3", readOne(data, "set spark.sql.shuffle.partitions"));
            assertEquals("default", readOne(data, "SELECT current_database()"));
        } finally {
            data.close();
        }
    }

    @Test
    public void connectOnClosedAndOpenContext() throws Exception {
        HiveDataContext data = new HiveDataContext(context());
        // Calls connect before open and again after it; the test passes as long as no call throws.
        data.connect();
        data.open();
        data.connect();
        data.close();
    }

    @Test
    public void errorPaths() throws Exception {
        // Nothing listens on a free port, so open fails; the message is not checked.
        expect(null, "port=" + SparkThriftServer.freePort());
        expect("The User/Password is required with PLAIN/LDAP authentication method.", "user=bob");
        // Opening with the DIGEST scheme fails while the transport is being created.
        expect("The transport could not be created.", "AuthScheme=DIGEST");
    }

    // A context opened on these properties answers SELECT 1.
    static void selectOne(String... properties) throws Exception {
        HiveDataContext data = open(properties);
        try {
            assertEquals(Arrays.asList("1"), QueryTest.run(data, "SELECT 1"));
        } finally {
            data.close();
        }
    }

    // Opening on these properties fails with a ProviderException, with this message unless null.
    static void expect(String message, String... properties) throws Exception {
        try {
            open(properties);
            fail("open should fail");
        } catch (ProviderException e) {
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }
}
