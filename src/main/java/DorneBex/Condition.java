/*
 * Represents a comparison, or an AND/OR of two conditions, as left, operator text and right, with
 * a negation flag. All four are fixed at construction.
 */
package DorneBex;

/**
 * A comparison, or AND/OR of two conditions, optionally negated.
 */
public class Condition extends Expression {

    private final Expression left;
    private final String operator;
    private final Expression right;
    /**
     * Marks the whole condition as negated, apart from its operator.
     */
    private final boolean negated;

    public Condition(Expression left, String operator, Expression right, boolean negated) {
        this.left = left;
        this.operator = operator;
        this.right = right;
        this.negated = negated;
    }

    public Expression getLeft() {
        return this.left;
    }

    public String getOperator() {
        return this.operator;
    }

    public Expression getRight() {
        return this.right;
    }

    public boolean isNegated() {
        return this.negated;
    }
}
