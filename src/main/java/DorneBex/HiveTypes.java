package DorneBex;

import java.sql.Types;

/**
 * The SQL types (java.sql.Types) of Hive and Spark type names.
 */
class HiveTypes {

    /**
     * Maps a type name, with or without its parameters ("decimal(10,2)", "array<int>", "STRING"),
     * to its SQL type; a name it doesn't know gives Types.OTHER.
     */
    static int toSqlType(String typeName) {
        String name = typeName.trim().toLowerCase();
        int end = name.length();
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '(' || name.charAt(i) == '<') {
                end = i;
                break;
            }
        }
        switch (name.substring(0, end).trim()) {
            case "boolean": return Types.BOOLEAN;
            case "tinyint": return Types.TINYINT;
            case "smallint": return Types.SMALLINT;
            case "int":
            case "integer": return Types.INTEGER;
            case "bigint": return Types.BIGINT;
            case "float": return Types.FLOAT;
            case "double": return Types.DOUBLE;
            case "decimal": return Types.DECIMAL;
            case "string":
            case "varchar": return Types.VARCHAR;
            case "char": return Types.CHAR;
            case "date": return Types.DATE;
            case "timestamp": return Types.TIMESTAMP;
            case "binary": return Types.BINARY;
            case "array": return Types.ARRAY;
            case "map": return Types.JAVA_OBJECT;
            case "struct": return Types.STRUCT;
            case "void":
            case "null": return Types.NULL;
            default: return Types.OTHER;
        }
    }
}
