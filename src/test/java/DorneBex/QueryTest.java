/*
 * Runs SQL through HiveDataContext against the local Thrift server that ConnectionTest starts,
 * covering parameterised insert, select and delete, aggregates, quoted text, NativeQuery,
 * passthrough statements, the insert-select option, timeouts and server errors. Before each test,
 * open() connects and recreates q_db.items empty, so every row a test asserts is one it inserted
 * itself. The static run(), number() and text() helpers are also used by RecoveryTest and
 * UploadTest: run() parses the SQL, builds a statement from the parameters, executes it and
 * flattens each row to "cell|cell".
 */
package DorneBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.SparkContext;
import org.apache.spark.SparkStatusTracker;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryTest {

    private HiveDataContext data;

    @BeforeClass
    public static void startServer() throws Exception {
        ConnectionTest.startServer();
    }

    @Before
    public void open() throws Exception {
        this.data = ConnectionTest.open();
        run("CREATE DATABASE IF NOT EXISTS q_db");
        // The table is dropped and recreated rather than reused, because the expected row lists
        // count every row in it.
        run("DROP TABLE IF EXISTS q_db.items");
        run("CREATE TABLE q_db.items (id INT, amount DECIMAL(10,2), note STRING) USING parquet");
    }

    @After
    public void close() throws Exception {
        this.data.close();
    }

    // Runs the statement as the engine does, and returns its rows, each as cell|cell.
    static List<String> run(HiveDataContext data, String sql, Parameter... values) throws Exception {
        ParameterList params = new ParameterList();
        params.addAll(Arrays.asList(values));
        // The same ParameterList goes both into the QueryRequest and into executeQuery.
        QueryStatement stmt = data.createStatement(new QueryRequest(SqlQuery.parse(sql), params, 0, null));
        ResultCursor cursor = data.executeQuery(stmt, params, 0);
        List<String> rows = new ArrayList<String>();
        while (cursor.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Every cell is read as VARCHAR. A SQL NULL comes back as a null object, which
                // StringBuilder.append writes as "null", giving rows such as "7|null|stacked".
                row.append(i > 0 ? "|" : "").append(cursor.getValue(i, java.sql.Types.VARCHAR));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    private List<String> run(String sql, Parameter... values) throws Exception {
        return run(this.data, sql, values);
    }

    static Parameter number(long value) {
        // Numbers are sent as BigDecimal under NUMBER, so number(99) can fill the DECIMAL(10,2)
        // amount column.
        return new Parameter(ValueType.NUMBER, BigDecimal.valueOf(value));
    }

    static Parameter text(String value) {
        return new Parameter(ValueType.STRING, value);
    }

    @Test
    public void selectInsertDelete() throws Exception {
        run("INSERT INTO q_db.items VALUES (1, 50.5, 'small')");
        run("INSERT INTO q_db.items (note, id, amount) VALUES ('big', 2, 150)");
        run("INSERT INTO q_db.items VALUES (?, ?, ?)", number(3), number(99), text("mid"));
        // With amounts 50.5, 150 and 99, "amount > 60" keeps ids 2 and 3, and DESC puts 3 first.
        assertEquals(Arrays.asList("3|mid", "2|big"),
                run("SELECT id, note FROM q_db.items WHERE amount > ? AND NOT note = 'x' ORDER BY id DESC", number(60)));
        run("INSERT INTO q_db.items VALUES (4, 1, 'a'), (5, 2, 'b')");
        // Only the amounts 1 and 2 of the two-row insert are below 10.
        assertEquals(Arrays.asList("4|a", "5|b"), run("SELECT id, note FROM q_db.items WHERE amount < ? ORDER BY id", number(10)));

        run("DROP TABLE IF EXISTS q_db.events");
        // events uses delta rather than items' parquet because the DELETE below runs against it.
        run("CREATE TABLE q_db.events (id INT) USING delta");
        run("INSERT INTO q_db.events SELECT id FROM range(4)");
        run("DELETE FROM q_db.events WHERE id = ? OR id > 2", number(0));
        // range(4) inserts 0 to 3; deleting id 0 and ids above 2 leaves 1 and 2.
        assertEquals(Arrays.asList("1", "2"), run("SELECT id FROM q_db.events ORDER BY id"));
    }

    @Test
    public void aggregatesAndQuotedText() throws Exception {
        run("INSERT INTO q_db.items VALUES (?, ?, ?)", number(1), number(10), text("O'Brien \\ 'x'"));
        // Writes the parameter's text of row 1 as a literal, with quotes and backslashes doubled.
        // The query below returns id 2 only if both rows store the same note.
        run("INSERT INTO q_db.items VALUES (2, 20, 'O''Brien \\\\ ''x''')");
        run("INSERT INTO q_db.items VALUES (3, 30, 'other')");
        assertEquals(Arrays.asList("2|2"), run("SELECT id, id FROM q_db.items WHERE note = ? ORDER BY id DESC LIMIT 1",
                text("O'Brien \\ 'x'")));
        // This call passes null for the parameters because the query has none.
        ResultCursor cursor = this.data.executeQuery(this.data.createStatement(new QueryRequest(
                SqlQuery.parse("SELECT count_distinct(note), sum(amount) AS total FROM q_db.items"), null, 0, null)), null, 0);
        assertEquals("total", cursor.getColumns()[1].getName());
        assertTrue(cursor.next());
        // Rows 1 and 2 share a note and row 3 differs, giving 2 distinct notes; the amounts 10 +
        // 20 + 30 sum to 60.00 at scale 2.
        assertEquals(2L, cursor.getValue(0, java.sql.Types.BIGINT));
        assertEquals(new BigDecimal("60.00"), cursor.getValue(1, java.sql.Types.DECIMAL));
        cursor.close();
    }

    @Test
    public void nativeQueryAndPassthrough() throws Exception {
        run("INSERT INTO q_db.items VALUES (1, 1, 'a')");
        assertEquals(Arrays.asList("1|a"), run("SELECT * FROM NativeQuery('SELECT id, note FROM q_db.items WHERE note = ''a''')"));
        try {
            // A WHERE applied over NativeQuery is expected to fail with a ProviderException rather
            // than run.
            run("SELECT * FROM NativeQuery('SELECT 1') WHERE id = 1");
            fail("NativeQuery with WHERE should be refused");
        } catch (ProviderException e) {
            assertTrue(e.getMessage().startsWith("The query cannot be executed."));
        }
        // Statements outside the model run as written.
        run("CREATE TABLE IF NOT EXISTS q_db.passed (id INT) USING parquet");
        // Spark's SHOW TABLES rows are database, table name and isTemporary.
        assertTrue(run("SHOW TABLES IN q_db").contains("q_db|passed|false"));
    }

    @Test
    public void insertSelectSyntax() throws Exception {
        // The option is set on a separate context, which is closed before the rows are read back
        // through the default one.
        HiveDataContext stack = ConnectionTest.open("UseInsertSelectSyntax=true");
        try {
            run(stack, "INSERT INTO q_db.items VALUES (?, ?, ?)", number(7), new Parameter(ValueType.NULL, null), text("stacked"));
            run(stack, "INSERT INTO q_db.items (note, id) VALUES ('c', 8), ('d', 9)");
        } finally {
            stack.close();
        }
        // Row 7 gets NULL from the parameter and rows 8 and 9 omit the amount column, so every
        // amount is null.
        assertEquals(Arrays.asList("7|null|stacked", "8|null|c", "9|null|d"), run("SELECT * FROM q_db.items ORDER BY id"));
    }

    @Test
    public void timedOutQueryIsClosed() throws Exception {
        // The view's single row sleeps 30000 ms through reflect, so the query outlasts the timeout
        // of the context opened next.
        run("CREATE OR REPLACE VIEW q_db.slow AS SELECT reflect('java.lang.Thread', 'sleep', CAST(30000 AS BIGINT)) AS s FROM range(1)");
        HiveDataContext timed = ConnectionTest.open("AsyncQueryTimeout=1");
        try {
            run(timed, "SELECT * FROM q_db.slow");
            fail("the query should time out");
        } catch (ProviderException e) {
            assertEquals("Performing operation timeout", e.getMessage());
            // Its session is still open: the closed operation has cancelled its Spark job.
            SparkStatusTracker jobs = SparkContext.getOrCreate().statusTracker();
            // Polls for up to 100 × 100 ms, about 10 s, for the cancelled job to leave Spark's
            // active list.
            for (int i = 0; i < 100 && jobs.getActiveJobIds().length > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, jobs.getActiveJobIds().length);
        } finally {
            timed.close();
        }
    }

    @Test
    public void serverErrorSurfaces() throws Exception {
        try {
            run("SELECT id FROM q_db.nosuch WHERE id = 1");
            fail("the server should refuse the query");
        } catch (ProviderException e) {
            // The server's error class is expected to reach the ProviderException message.
            assertTrue(e.getMessage(), e.getMessage().contains("TABLE_OR_VIEW_NOT_FOUND"));
        }
    }
}
