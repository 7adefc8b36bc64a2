package DorneBex;

/**
 * A constant in a query.
 */
public class ConstantExpression extends Expression {

    private final ConstantValue value;

    public ConstantExpression(ConstantValue value) {
        this.value = value;
    }

    @Override
    public ConstantValue getConstant() {
        return this.value;
    }
}
