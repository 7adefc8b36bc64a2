package DorneBex;

import java.util.ArrayList;

/**
 * An ordered list of the parts of a query: select items, arguments, VALUES rows.
 */
public class ItemList<T> extends ArrayList<T> {
}
