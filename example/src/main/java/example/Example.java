/*
 * Runs a line-driven console over one HiveDataContext. main turns Name=value arguments into
 * connection properties and a stderr logger, opens the context, then passes each non-empty input
 * line to run. run dispatches on the first word to metadata, statement and batch calls and prints
 * their results. One ParameterList is shared by all lines: param lines append to it, and main
 * empties it after each query or batch line, so the parameters typed before a statement go with
 * that statement alone. A failed command is retried once when the context reports the connection
 * recovered.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import DorneBex.CatalogInfo;
import DorneBex.Column;
import DorneBex.ConnectionContext;
import DorneBex.ContextLogger;
import DorneBex.HiveDataContext;
import DorneBex.Parameter;
import DorneBex.ParameterList;
import DorneBex.QueryRequest;
import DorneBex.QueryStatement;
import DorneBex.ResultCursor;
import DorneBex.SchemaInfo;
import DorneBex.SqlQuery;
import DorneBex.TableInfo;
import DorneBex.ValueType;

/**
 * Does the engine's part: takes connection properties as Name=value arguments, opens a
 * HiveDataContext and runs the commands read from standard input, one a line.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            // Each argument splits at its first '=', so "Password=a=b" stores the value "a=b". A
            // later duplicate name overwrites the earlier one.
            properties.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        // This lookup is case-sensitive, so only the exact name Verbosity sets the level. Without
        // it the level is 0, and only severity 0 messages reach stderr.
        int verbosity = properties.containsKey("Verbosity") ? Integer.parseInt(properties.get("Verbosity")) : 0;
        ContextLogger logger = (severity, category, message) -> {
            if (severity <= verbosity) {
                System.err.println("[" + severity + "] " + category + ": " + message);
            }
        };
        // ConnectionContext copies this map into its own map whose names ignore case, and gives
        // the connection the catalog name Spark.
        ConnectionContext context = new ConnectionContext(properties, "Spark", logger);
        HiveDataContext data = new HiveDataContext(context);
        try {
            // If open fails, the error is printed and main returns without reading any input.
            data.open();
        } catch (Exception e) {
            System.out.println("error: " + e.getMessage());
            return;
        }
        ParameterList params = new ParameterList();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                run(data, line, params);
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
                // recoverConnection decides whether the same line runs a second time. A second
                // failure is only printed, with no third try.
                if (data.recoverConnection(e)) {
                    try {
                        run(data, line, params);
                    } catch (Exception again) {
                        System.out.println("error: " + again.getMessage());
                    }
                }
            }
            // A statement's parameters are its own, whether it ran or failed (and after its retry).
            String command = line.split("\\s+")[0];
            if (command.equals("query") || command.equals("batch")) {
                params.clear();
            }
            // Only the exact trimmed line close ends the loop, and it ends it even when the close
            // call failed.
            if (line.equals("close")) {
                return;
            }
        }
    }

    private static void run(HiveDataContext data, String line, ParameterList params) throws Exception {
        String[] words = line.split("\\s+");
        // rest is the line after the command word, trimmed, so "query  SELECT 1" gives "SELECT 1".
        // It is empty for a bare command.
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "connect":
                data.connect();
                System.out.println("connected");
                break;
            case "close":
                data.close();
                System.out.println("closed");
                break;
            case "catalogs":
                for (CatalogInfo c : data.getCatalogs()) {
                    System.out.println(c.getName());
                }
                break;
            case "schemas":
                for (SchemaInfo s : data.getSchemas(null)) {
                    System.out.println(s.getName());
                }
                break;
            case "tables":
                // Missing words become null. "tables s" passes schema s with no name pattern and
                // no type filter, and a fourth word such as TABLE,VIEW becomes the type list.
                TableInfo[] tables = data.getTables(null, words.length > 1 ? words[1] : null,
                        words.length > 2 ? words[2] : null, words.length > 3 ? words[3].split(",") : null);
                for (TableInfo t : tables) {
                    System.out.println(t.getSchema() + "." + t.getName() + "\t" + t.getType());
                }
                break;
            case "columns":
                // Needs both a schema word and a table word. With fewer, the array index throws
                // and main prints that as the error.
                for (Column c : data.getColumns(null, words[1], words[2], null)) {
                    System.out.println(c.getName() + "\t" + c.getDataType());
                }
                break;
            case "param":
                // Each param line adds the next positional parameter, and the printed count is its
                // 1-based position.
                params.add(parameter(rest));
                System.out.println("parameter " + params.size());
                break;
            case "query":
                // The statement is built from the shared parameters, and the same list goes again
                // to executeQuery with a maxRowCount of 0.
                QueryStatement stmt = data.createStatement(new QueryRequest(SqlQuery.parse(rest), params, 0, null));
                print(data.executeQuery(stmt, params, 0));
                break;
            case "batch":
                SqlQuery row = SqlQuery.parse(rest);
                // The same parsed query and parameter list go to both the statement and the batch
                // entry. main empties the list after this line, so the next batch row starts with
                // no parameters.
                data.addBatchWithParams(data.createStatement(new QueryRequest(row, params, 0, null)), row, params);
                System.out.println("batched " + data.getBatchSize());
                break;
            case "execute":
                // Results are indexed by batch offset, and getBatchError(i) gives that row's
                // error. A null error prints the count alone, e.g. "row 0: 1".
                int[] results = data.executeBatch();
                for (int i = 0; i < results.length; i++) {
                    Exception error = data.getBatchError(i);
                    System.out.println("row " + i + ": " + results[i] + (error == null ? "" : " " + error.getMessage()));
                }
                break;
            case "clear":
                data.clearBatch();
                System.out.println("cleared");
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    // NULL, a number or text.
    private static Parameter parameter(String value) {
        // The text is tried as NULL in any case, then as a BigDecimal, and is otherwise kept as
        // text. "null" gives a NULL, "1e3" a NUMBER, and "12abc" or an empty rest a STRING.
        if (value.equalsIgnoreCase("NULL")) {
            return new Parameter(ValueType.NULL, null);
        }
        try {
            return new Parameter(ValueType.NUMBER, new BigDecimal(value));
        } catch (NumberFormatException e) {
            return new Parameter(ValueType.STRING, value);
        }
    }

    /**
     * Prints a tab-separated header of column names, then one tab-separated line per row. A null
     * cell prints as null through StringBuilder.append, and the cursor is closed after the last
     * row.
     */
    private static void print(ResultCursor cursor) throws Exception {
        StringBuilder header = new StringBuilder();
        for (Column c : cursor.getColumns()) {
            header.append(header.length() > 0 ? "\t" : "").append(c.getName());
        }
        System.out.println(header);
        while (cursor.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(i > 0 ? "\t" : "").append(cursor.getCell(i));
            }
            System.out.println(row);
        }
        cursor.close();
    }
}
