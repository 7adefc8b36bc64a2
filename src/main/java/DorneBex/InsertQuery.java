package DorneBex;

/**
 * An INSERT INTO one table: the named columns, each with its value in the first row, and the
 * VALUES rows, each an Expression[].
 */
public class InsertQuery extends TableQuery {

    private ItemList items = new ItemList();
    private ItemList valueRows = new ItemList();

    public InsertQuery(TableRef table) {
        super(table);
    }

    public ItemList getItems() {
        return this.items;
    }

    void setItems(ItemList items) {
        this.items = items;
    }

    public ItemList getValueRows() {
        return this.valueRows;
    }

    void setValueRows(ItemList valueRows) {
        this.valueRows = valueRows;
    }
}
