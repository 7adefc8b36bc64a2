package DorneBex;

/**
 * The * of a select list.
 */
public class AllColumnsItem extends SelectItem {

    public AllColumnsItem() {
        super(null, "*", null, null); //$NON-NLS-1$
    }
}
