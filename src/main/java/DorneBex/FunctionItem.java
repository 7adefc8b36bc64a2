package DorneBex;

/**
 * A function call in a select list, or a table function.
 */
public class FunctionItem extends SelectItem {

    private final ItemList arguments;

    public FunctionItem(String name, ItemList arguments) {
        this(name, null, arguments, false, null);
    }

    public FunctionItem(String name, String alias, ItemList arguments, boolean aggregate, TableRef table) {
        super(table, name, alias, null);
        this.arguments = arguments;
    }

    public ItemList getArguments() {
        return this.arguments;
    }
}
