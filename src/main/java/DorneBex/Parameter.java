package DorneBex;

/**
 * A parameter value of a statement, with its type.
 */
public class Parameter {

    private final ValueType type;
    private final Object value;

    public Parameter(ValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public ValueType getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }
}
