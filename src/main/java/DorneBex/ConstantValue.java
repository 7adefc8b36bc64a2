package DorneBex;

/**
 * A literal value of a query, or a bound parameter.
 */
public class ConstantValue {

    private final ValueType type;
    private final Object value;

    public ConstantValue(ValueType type, Object value, Object format) {
        this.type = type;
        this.value = value;
    }

    public ConstantValue(ValueType type, Object value) {
        this(type, value, null);
    }

    public ValueType getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }

    // The value as plain text (a string without its quotes), or nullText when there is none.
    public String format(String nullText) {
        return this.value == null ? nullText : this.value.toString();
    }
}
