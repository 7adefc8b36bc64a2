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

    public String format(String dialect) {
        throw new UnsupportedOperationException("format"); //$NON-NLS-1$
    }
}
