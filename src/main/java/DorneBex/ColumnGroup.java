package DorneBex;

import java.util.ArrayList;

/**
 * The columns of one table, in table order.
 */
public class ColumnGroup extends ArrayList<Column> {
}
