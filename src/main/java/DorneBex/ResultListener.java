package DorneBex;

/**
 * What the engine registers on a cursor to hear of it; the cursors of this back end raise no
 * events.
 */
public interface ResultListener {
}
