/*
 * Tests batched parameterized statements on a HiveDataContext against the Thrift server stub
 * started for the class. Before each test it opens a fresh context and recreates an empty b_db.log
 * table. add() parses the SQL and queues it with its parameters on a new statement. The tests
 * check the per-row counts from executeBatch, failures kept to their own fragment under a small
 * MaxSQLLength, the insert-select mode, and that statements other than INSERT and DELETE are
 * refused before anything is queued.
 */
package DorneBex;

import static DorneBex.QueryTest.number;
import static DorneBex.QueryTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BatchTest {

    private HiveDataContext data;

    @BeforeClass
    public static void startServer() throws Exception {
        // Reuses ConnectionTest's start, which sets the shared static port that every open()
        // reads.
        ConnectionTest.startServer();
    }

    @Before
    public void createTable() throws Exception {
        this.data = ConnectionTest.open();
        QueryTest.run(this.data, "CREATE DATABASE IF NOT EXISTS b_db");
        // The table is dropped and recreated for each test, so each ordered SELECT sees only that
        // test's rows.
        QueryTest.run(this.data, "DROP TABLE IF EXISTS b_db.log");
        QueryTest.run(this.data, "CREATE TABLE b_db.log (id INT, msg STRING) USING parquet");
    }

    @After
    public void close() throws Exception {
        this.data.close();
    }

    /**
     * The values fill the ? markers in order, and the same parsed query and parameter list are
     * given both to the new statement and to the batch.
     */
    private static void add(HiveDataContext data, String sql, Parameter... values) throws Exception {
        ParameterList params = new ParameterList();
        params.addAll(Arrays.asList(values));
        SqlQuery query = SqlQuery.parse(sql);
        data.addBatchWithParams(data.createStatement(new QueryRequest(query, params, 0, null)), query, params);
    }

    /**
     * The three rows share one SQL text and differ only in their values, with ids 1, 2 and 3.
     */
    private void insertRows(HiveDataContext data) throws Exception {
        add(data, "INSERT INTO b_db.log VALUES (?, ?)", number(1), text("one"));
        add(data, "INSERT INTO b_db.log VALUES (?, ?)", number(2), text("two"));
        add(data, "INSERT INTO b_db.log VALUES (?, ?)", number(3), text("three"));
    }

    @Test
    public void insertAndDeleteBatches() throws Exception {
        insertRows(this.data);
        // addBatch hands on no parameters.
        SqlQuery literal = SqlQuery.parse("INSERT INTO b_db.log VALUES (4, 'four')");
        this.data.addBatch(this.data.createStatement(new QueryRequest(literal, null, 0, null)), literal);
        assertEquals(4, this.data.getBatchSize());
        // One count per queued row: three parameterized rows plus the literal one give four ones.
        assertArrayEquals(new int[]{1, 1, 1, 1}, this.data.executeBatch());
        assertEquals(Arrays.asList("1|one", "2|two", "3|three", "4|four"), QueryTest.run(this.data, "SELECT * FROM b_db.log ORDER BY id"));

        // Empties the queue, so the DELETE batch that follows does not send the inserts again.
        this.data.clearBatch();
        QueryTest.run(this.data, "DROP TABLE IF EXISTS b_db.events");
        QueryTest.run(this.data, "CREATE TABLE b_db.events (id INT) USING delta");
        QueryTest.run(this.data, "INSERT INTO b_db.events SELECT id FROM range(4)");
        // range(4) put ids 0 to 3 in the table, so deleting 1 and 3 leaves 0 and 2.
        add(this.data, "DELETE FROM b_db.events WHERE id = ?", number(1));
        add(this.data, "DELETE FROM b_db.events WHERE id = ?", number(3));
        assertArrayEquals(new int[]{1, 1}, this.data.executeBatch());
        assertEquals(Arrays.asList("0", "2"), QueryTest.run(this.data, "SELECT id FROM b_db.events ORDER BY id"));
    }

    @Test
    public void fragmentsAndTheirErrors() throws Exception {
        // A limit of 5 characters is shorter than any row's SQL, so each row goes to the server in
        // its own fragment.
        HiveDataContext small = ConnectionTest.open("MaxSQLLength=5");
        try {
            add(small, "INSERT INTO b_db.log VALUES (?, ?)", number(1), text("one"));
            // The server refuses text in an INT column: only this row's fragment fails.
            add(small, "INSERT INTO b_db.log VALUES (?, ?)", text("x"), text("bad"));
            add(small, "INSERT INTO b_db.log VALUES (?, ?)", number(3), text("three"));
            // The refused row counts 0, and the rows on either side of it still count 1.
            assertArrayEquals(new int[]{1, 0, 1}, small.executeBatch());
            // Status and error are looked up by zero-based row: index 1 is the failed second row,
            // and index 2 the third row, which succeeded.
            assertEquals(0, small.getUpdateStatus(1));
            assertEquals(1, small.getUpdateStatus(2));
            assertTrue(small.getBatchError(1).getMessage().contains("CANNOT_SAFELY_CAST"));
            assertNull(small.getBatchError(0));

            // The rows of another statement are a batch of their own, and only they follow its outcome.
            small.clearBatch();
            add(small, "INSERT INTO b_db.log VALUES (?, ?)", number(4), text("four"));
            // The column list makes this a different SQL text, so this row forms its own batch and
            // its failure leaves row 0 in place.
            add(small, "INSERT INTO b_db.log (id, msg) VALUES (?, ?)", text("y"), text("bad"));
            assertArrayEquals(new int[]{1, 0}, small.executeBatch());
            assertNull(small.getBatchError(0));
        } finally {
            small.close();
        }
        // Read through the other context after small is closed: only the rows with ids 1, 3 and 4
        // arrived.
        assertEquals(Arrays.asList("1|one", "3|three", "4|four"), QueryTest.run(this.data, "SELECT * FROM b_db.log ORDER BY id"));
    }

    @Test
    public void insertSelectSyntax() throws Exception {
        // With this setting the rows go in another form, but the counts and the stored rows must
        // be the same as in plain mode.
        HiveDataContext stack = ConnectionTest.open("UseInsertSelectSyntax=true");
        try {
            insertRows(stack);
            assertArrayEquals(new int[]{1, 1, 1}, stack.executeBatch());
        } finally {
            stack.close();
        }
        assertEquals(Arrays.asList("1|one", "2|two", "3|three"), QueryTest.run(this.data, "SELECT * FROM b_db.log ORDER BY id"));
    }

    @Test
    public void onlyInsertAndDeleteAreBatched() throws Exception {
        try {
            // Queued with no parameters; the SELECT is refused when it is added.
            add(this.data, "SELECT * FROM b_db.log");
            fail("a SELECT should be refused");
        } catch (ProviderException e) {
            assertEquals("Only the INSERT and DELETE operation supported.", e.getMessage());
        }
        // The refused statement left nothing in the batch.
        assertEquals(0, this.data.getBatchSize());
    }
}
