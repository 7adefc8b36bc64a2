package DorneBex;

import static DorneBex.QueryTest.number;
import static DorneBex.QueryTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Certificates;
import stubs.DbfsServer;
import stubs.SparkThriftServer;

public class UploadTest {

    private static DbfsServer dbfs;

    @BeforeClass
    public static void startServers() throws Exception {
        ConnectionTest.startServer();
        File[] stores = Certificates.create(new File(SparkThriftServer.baseDir(), "certs"));
        Certificates.trust(stores[1]);
        dbfs = DbfsServer.start(SparkThriftServer.dbfsRoot(), 443, stores[0]);
    }

    @AfterClass
    public static void stopDbfs() {
        dbfs.stop();
    }

    @Before
    public void createTable() throws Exception {
        HiveDataContext data = open();
        try {
            QueryTest.run(data, "CREATE DATABASE IF NOT EXISTS u_db");
            QueryTest.run(data, "DROP TABLE IF EXISTS u_db.notes");
            // The uploaded lines are the rows' values as SQL literals: 1, 'one'.
            QueryTest.run(data, "CREATE TABLE u_db.notes (id STRING, msg STRING)"
                    + " ROW FORMAT SERDE 'org.apache.hadoop.hive.serde2.RegexSerDe'"
                    + " WITH SERDEPROPERTIES ('input.regex' = '(\\\\d+), \\'(.*)\\'') STORED AS TEXTFILE");
        } finally {
            data.close();
        }
    }

    private static HiveDataContext open() throws Exception {
        return ConnectionTest.open("UseDatabricksUploadApi=true", "user=tester", "password=token", "RetryInterval=10");
    }

    private static int[] upload(HiveDataContext data, String table) throws Exception {
        for (int i = 1; i <= 3; i++) {
            ParameterList params = new ParameterList();
            params.add(number(i));
            params.add(text("row " + i));
            SqlQuery query = SqlQuery.parse("INSERT INTO " + table + " VALUES (?, ?)");
            // Each row is added as its own statement with its parameters; executeBatch then
            // returns one update count per added row.
            data.addBatchWithParams(data.createStatement(new QueryRequest(query, params, 0, null)), query, params);
        }
        return data.executeBatch();
    }

    private static String[] leftFiles() {
        // Local uploads are counted by the tempUploadFile prefix, and remote ones in the
        // shared_uploads folder of the user given in open().
        String[] local = new File(CoreUtils.getTempPath()).list((dir, name) -> name.startsWith("tempUploadFile"));
        String[] remote = new File(dbfs.getRoot(), "FileStore/shared_uploads/tester").list();
        // list() gives null when the remote folder does not exist yet, which is counted as 0.
        return new String[]{String.valueOf(local.length), String.valueOf(remote == null ? 0 : remote.length)};
    }

    @Test
    public void rowsLoadThroughTheUploadApi() throws Exception {
        HiveDataContext data = open();
        try {
            assertArrayEquals(new int[]{1, 1, 1}, upload(data, "u_db.notes"));
            assertEquals(Arrays.asList("1|row 1", "2|row 2", "3|row 3"),
                    QueryTest.run(data, "SELECT * FROM u_db.notes ORDER BY id"));
            // No local temporary upload file may remain after a successful batch.
            assertEquals("0", leftFiles()[0]);
        } finally {
            data.close();
        }
    }

    @Test
    public void uploadRetriedAfter503() throws Exception {
        HiveDataContext data = open();
        try {
            dbfs.failNextPut(503);
            assertArrayEquals(new int[]{1, 1, 1}, upload(data, "u_db.notes"));
            // The table is recreated before each test, so exactly the three rows from the retried
            // upload are expected.
            assertEquals(3, QueryTest.run(data, "SELECT * FROM u_db.notes").size());
        } finally {
            data.close();
        }
    }

    @Test
    public void failedLoadDeletesTheUpload() throws Exception {
        HiveDataContext data = open();
        try {
            String[] before = leftFiles();
            // A missing table gives 0 for each row. The file counts must equal those from before,
            // so both the local temporary file and the uploaded file are removed.
            assertArrayEquals(new int[]{0, 0, 0}, upload(data, "u_db.nosuch"));
            assertArrayEquals(before, leftFiles());
        } finally {
            data.close();
        }
    }
}
