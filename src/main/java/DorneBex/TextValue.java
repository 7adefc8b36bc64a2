package DorneBex;

/**
 * A value held as text, with the SQL type (java.sql.Types) it stands for.
 */
public class TextValue {

    private final String text;
    private final int sqlType;
    // Whether the text is written as a quoted literal in SQL.
    private final boolean quoted;

    public TextValue(String text, int sqlType, boolean quoted) {
        this.text = text;
        this.sqlType = sqlType;
        this.quoted = quoted;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
