package DorneBex;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A result the engine reads row by row: next() moves to the following row, the cells are read by
 * column, from 0.
 */
public interface ResultCursor {

    boolean isDirty() throws Exception;

    boolean next() throws Exception;

    boolean moveTo(int row) throws Exception;

    void close() throws Exception;

    Column[] getColumns() throws Exception;

    Object getCell(int column) throws Exception;

    Object getCellAt(int column, int row) throws Exception;

    int getColumnCount();

    int getFetchSize() throws Exception;

    void setListener(ResultListener listener);

    /**
     * The current row's cell converted to the SQL type (java.sql.Types): text for the character
     * types, Integer, Long, BigDecimal, Double, Boolean, java.sql.Date and java.sql.Timestamp for
     * the others; a missing cell is null.
     */
    default Object getValue(int column, int sqlType) throws Exception {
        Object cell = getCell(column);
        if (cell == null) {
            return null;
        }
        if (cell instanceof java.nio.ByteBuffer) {
            java.nio.ByteBuffer buffer = ((java.nio.ByteBuffer) cell).duplicate();
            cell = new byte[buffer.remaining()];
            buffer.get((byte[]) cell);
        }
        String text = cell instanceof byte[] ? CoreUtils.decode((byte[]) cell) : cell.toString();
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                return text;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return cell instanceof Number ? Integer.valueOf(((Number) cell).intValue()) : Integer.valueOf(text.trim());
            case Types.BIGINT:
                return cell instanceof Number ? Long.valueOf(((Number) cell).longValue()) : Long.valueOf(text.trim());
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new BigDecimal(text.trim());
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return cell instanceof Number ? Double.valueOf(((Number) cell).doubleValue()) : Double.valueOf(text.trim());
            case Types.BOOLEAN:
            case Types.BIT:
                return cell instanceof Boolean ? cell : Boolean.valueOf(CoreUtils.toBoolean(text, false));
            case Types.DATE:
                return Date.valueOf(text.trim());
            case Types.TIMESTAMP:
                return Timestamp.valueOf(text.trim());
            default:
                return cell;
        }
    }
}
