package DorneBex;

/**
 * Query text kept as it is written, such as the argument of NativeQuery.
 */
public class QueryLiteral extends Expression {

    private final String text;

    public QueryLiteral(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
