/*
 * Creates a database holding a table with decimal, string and array columns, a view over it, and a
 * delta table, once for the class. It then checks HiveDataContext's metadata calls. These cover
 * columns and their mapped SQL types, schema listings, table and view listings filtered by name
 * pattern and type, and how the database and DetectView settings narrow them. It also checks
 * columns read through DESC TABLE, and results read in pages by both cursor kinds.
 */
package DorneBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class MetadataTest {

    @BeforeClass
    public static void createTables() throws Exception {
        ConnectionTest.startServer();
        HiveDataContext data = ConnectionTest.open();
        try {
            // With IF NOT EXISTS, the set-up does not fail if the objects are already there.
            for (String sql : new String[]{
                    "CREATE DATABASE IF NOT EXISTS meta_db",
                    "CREATE TABLE IF NOT EXISTS meta_db.orders (id INT, amount DECIMAL(10,2), note STRING, tags ARRAY<INT>)",
                    "CREATE VIEW IF NOT EXISTS meta_db.big_orders AS SELECT id FROM meta_db.orders WHERE amount > 100",
                    "CREATE TABLE IF NOT EXISTS meta_db.events (id INT) USING delta"}) {
                // Each statement's cursor is closed at once, without reading from it.
                data.executeStatement(data.connection, data.settings, sql).close();
            }
        } finally {
            data.close();
        }
    }

    private static List<String> tables(HiveDataContext data, String pattern, String[] types) throws Exception {
        List<String> result = new ArrayList<String>();
        // The catalog is null and the schema is fixed to meta_db; each entry becomes "name:TYPE".
        for (TableInfo t : data.getTables(null, "meta_db", pattern, types)) {
            result.add(t.getName() + ":" + t.getType());
        }
        return result;
    }

    @Test
    public void schemasTablesAndColumns() throws Exception {
        HiveDataContext data = ConnectionTest.open();
        try {
            // Columns come first: the server runs GetPrimaryKeys and GetCrossReference through
            // Hive's in-memory execution metastore, and after a statement in the session that
            // leaves the session's later metadata calls on that empty metastore (see README).
            Column[] columns = data.getColumns(null, "meta_db", "orders", null);
            // The four columns come back in the order they were declared.
            assertEquals(4, columns.length);
            assertEquals("id", columns[0].getName());
            assertEquals(Types.INTEGER, columns[0].getDataType());
            // The server's COLUMN_SIZE of a decimal is its size in bytes, not its precision.
            assertEquals(Types.DECIMAL, columns[1].getDataType());
            assertEquals(2, columns[1].getScale());
            assertEquals(Types.VARCHAR, columns[2].getDataType());
            // Complex types are reported as VARCHAR.
            assertEquals(Types.VARCHAR, columns[3].getDataType());

            List<String> schemas = new ArrayList<String>();
            for (SchemaInfo s : data.getSchemas(null)) {
                assertEquals("Spark", s.getCatalog());
                schemas.add(s.getName());
            }
            assertTrue(schemas.contains("default"));
            assertTrue(schemas.contains("meta_db"));

            List<String> tables = tables(data, null, null);
            // Two tables and the view; the view comes last, at index 2.
            assertEquals(3, tables.size());
            assertTrue(tables.contains("orders:TABLE"));
            assertTrue(tables.contains("events:TABLE"));
            assertEquals("big_orders:VIEW", tables.get(2));
            // The upper-case pattern still matches the lower-case table, so name matching here
            // ignores case.
            assertEquals(java.util.Arrays.asList("orders:TABLE"), tables(data, "ORDERS", null));
        } finally {
            data.close();
        }
    }

    @Test
    public void settingsNarrowTheListings() throws Exception {
        // database=meta_db narrows the schema listing to that one database.
        HiveDataContext data = ConnectionTest.open("database=meta_db", "DetectView=false");
        try {
            SchemaInfo[] schemas = data.getSchemas(null);
            assertEquals(1, schemas.length);
            assertEquals("meta_db", schemas[0].getName());
            // Without DetectView, every entry is a table and no views are reported.
            List<String> tables = tables(data, null, null);
            assertEquals(3, tables.size());
            assertTrue(tables.contains("big_orders:TABLE"));
            // With every entry reported as a table, a VIEW filter finds nothing.
            assertEquals(0, tables(data, null, new String[]{"VIEW"}).size());
        } finally {
            data.close();
        }
        data = ConnectionTest.open();
        try {
            assertEquals(java.util.Arrays.asList("big_orders:VIEW"), tables(data, null, new String[]{"VIEW"}));
            // A fresh context with the defaults restores view detection, and the stub reports no
            // system tables.
            assertEquals(0, tables(data, null, new String[]{"SYSTEM TABLE"}).size());
        } finally {
            data.close();
        }
    }

    @Test
    public void columnsThroughDescTable() throws Exception {
        HiveDataContext data = ConnectionTest.open("UseDescTableQuery=true");
        try {
            Column[] columns = data.getColumns(null, "meta_db", "orders", null);
            assertEquals(4, columns.length);
            assertEquals(Types.DECIMAL, columns[1].getDataType());
            // Through DESC TABLE the decimal's declared precision of 10 comes back.
            assertEquals(10, columns[1].getPrecision());
            assertEquals(2, columns[1].getScale());
            assertEquals(Types.VARCHAR, columns[2].getDataType());
            // A plain type carries no properties, while a complex type keeps its server type text
            // under displayDataType.
            assertEquals(null, columns[2].getProperties());
            assertEquals("tags", columns[3].getName());
            assertEquals(Types.VARCHAR, columns[3].getDataType());
            assertEquals("array<int>", columns[3].getProperties().get("displayDataType"));
        } finally {
            data.close();
        }
    }

    @Test
    public void resultsReadInPagesByBothCursors() throws Exception {
        for (String protocol : new String[]{"ProtocolVersion=7", "ProtocolVersion=5"}) {
            // PageSize=3 makes the eight rows span several pages, and each protocol version is
            // tried in turn.
            HiveDataContext data = ConnectionTest.open("PageSize=3", protocol);
            try {
                ResultCursor cursor = data.executeStatement(data.connection, data.settings,
                        "SELECT id, CAST(id AS DECIMAL(5,1)) d, id % 2 = 0 even, DATE'2024-01-31' day,"
                                + " IF(id = 2, NULL, 'x') s FROM range(8)");
                // Protocol version 5 gives a RowResultCursor, and version 7 gives a different
                // cursor.
                assertEquals(protocol.endsWith("5"), cursor instanceof RowResultCursor);
                // Column lookup by name is zero-based: "s" is the fifth column, so its index is 4.
                assertEquals(4, ((ThriftResultCursor) cursor).findColumn("s"));
                long sum = 0;
                int rows = 0;
                while (cursor.next()) {
                    // range yields BIGINT ids 0 to 7, whose sum is 28.
                    sum += (Long) cursor.getValue(0, Types.BIGINT);
                    // The cast to DECIMAL(5,1) makes id 3 read as 3.0. The expected value is built
                    // from "3.0" because BigDecimal.equals compares scale too.
                    assertEquals(new java.math.BigDecimal(rows + ".0"), cursor.getValue(1, Types.DECIMAL));
                    assertEquals(rows % 2 == 0, cursor.getValue(2, Types.BOOLEAN));
                    assertEquals(java.sql.Date.valueOf("2024-01-31"), cursor.getValue(3, Types.DATE));
                    // Only the row with id 2 is NULL, and it reads back as Java null.
                    assertEquals(rows == 2 ? null : "x", cursor.getValue(4, Types.VARCHAR));
                    rows++;
                }
                cursor.close();
                assertEquals(8, rows);
                assertEquals(28, sum);
            } finally {
                data.close();
            }
        }
    }
}
