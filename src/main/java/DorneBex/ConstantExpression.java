package DorneBex;

/**
 * A constant in a query, or a ? mark: a mark has no value until a parameter is bound to it, and
 * each binding replaces the last, so one parsed query binds again for every row of a batch.
 */
public class ConstantExpression extends Expression {

    private ConstantValue value;

    public ConstantExpression(ConstantValue value) {
        this.value = value;
    }

    @Override
    public ConstantValue getConstant() {
        return this.value;
    }

    void bind(ConstantValue value) {
        this.value = value;
    }
}
