package DorneBex;

import java.sql.Types;

/**
 * Makes a type's details from what the server reports of it (each part may be missing), with the
 * type's defaults in the missing parts.
 */
public class TypeFactory {

    public TypeDetails create(int sqlType, Object length, Object precision, Object scale) {
        int defaultPrecision = defaultPrecision(sqlType);
        int p = toInt(precision, defaultPrecision);
        int s = toInt(scale, sqlType == Types.TIMESTAMP ? 9 : 0);
        // The numeric types are as wide as their precision; the others take the length.
        int size = toInt(length, defaultPrecision == 0 ? defaultLength(sqlType) : p);
        return new TypeDetails(size, p, s);
    }

    private static int defaultPrecision(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT: return 3;
            case Types.SMALLINT: return 5;
            case Types.INTEGER: return 10;
            case Types.BIGINT: return 19;
            case Types.REAL:
            case Types.FLOAT: return 7;
            case Types.DOUBLE: return 15;
            case Types.DECIMAL:
            case Types.NUMERIC: return 10;
            default: return 0;
        }
    }

    private static int defaultLength(int sqlType) {
        switch (sqlType) {
            case Types.BOOLEAN: return 1;
            case Types.DATE: return 10;
            case Types.TIMESTAMP: return 29;
            default: return Integer.MAX_VALUE;
        }
    }

    private static int toInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? defaultValue : CoreUtils.toInt(value.toString(), defaultValue);
    }
}
