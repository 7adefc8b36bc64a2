package DorneBex;

import java.math.BigDecimal;

/**
 * Writes values into SQL text as literals of the source.
 */
public class ValueEncoder {

    /**
     * A Spark SQL literal of the value. Text is quoted, with backslashes and quotes escaped as
     * Spark's parser reads them; numbers are written as numbers, so that no text reaches the
     * statement unquoted.
     */
    public String encode(ValueType type, Object value) {
        if (value == null || type == ValueType.NULL) {
            return "NULL"; //$NON-NLS-1$
        }
        switch (type) {
            case NUMBER:
                return new BigDecimal(value.toString().trim()).toPlainString();
            case BOOLEAN:
                return Boolean.parseBoolean(value.toString().trim()) ? "TRUE" : "FALSE"; //$NON-NLS-1$ //$NON-NLS-2$
            case DATE:
                return "DATE " + quote(value.toString()); //$NON-NLS-1$
            case TIMESTAMP:
                return "TIMESTAMP " + quote(value.toString()); //$NON-NLS-1$
            default:
                return quote(value.toString());
        }
    }

    private static String quote(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }
}
