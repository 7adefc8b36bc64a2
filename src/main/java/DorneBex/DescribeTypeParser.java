package DorneBex;

import java.sql.Types;

/**
 * Reads a column type of a DESC statement.
 */
final class DescribeTypeParser {

    private DescribeTypeParser() {
    }

    /**
     * Resolves the scalar types, with the length of varchar(n) and char(n) and the precision and
     * scale of decimal(p,s). Complex and unknown types are left unresolved, so the caller reports
     * them as strings.
     */
    static ColumnDescription parse(String name, String type, String comment, TableRef table, TypeFactory typeFactory) {
        int dataType = HiveTypes.toSqlType(type);
        if (dataType == Types.ARRAY || dataType == Types.JAVA_OBJECT || dataType == Types.STRUCT
                || dataType == Types.OTHER) {
            return ColumnDescription.unresolved(name, type);
        }
        // CHAR is reported as VARCHAR, as the GetColumns path does.
        if (dataType == Types.CHAR) {
            dataType = Types.VARCHAR;
        }
        String[] args = null;
        int open = type.indexOf('(');
        if (open >= 0 && type.endsWith(")")) {
            args = type.substring(open + 1, type.length() - 1).split(",");
        }
        TypeDetails details;
        if (dataType == Types.DECIMAL && args != null) {
            details = typeFactory.create(dataType, null, args[0].trim(), args.length > 1 ? args[1].trim() : null);
        } else if (dataType == Types.VARCHAR && args != null) {
            details = typeFactory.create(dataType, args[0].trim(), null, null);
        } else {
            details = typeFactory.create(dataType, null, null, null);
        }
        return ColumnDescription.forColumn(name,
                new Column(0, table.getCatalog(), table.getSchema(), table.getName(), name, dataType,
                        details.size, details.precision, details.scale,
                        false, true, false, true, false, false, false, comment, null, null));
    }
}
