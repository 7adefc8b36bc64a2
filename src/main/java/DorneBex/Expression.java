package DorneBex;

/**
 * A part of a query that has a value.
 */
public abstract class Expression {

    // The constant this expression stands for, or null when it isn't a constant.
    public ConstantValue getConstant() {
        return null;
    }
}
