package DorneBex;

/**
 * A statement prepared on the source; this back end prepares none.
 */
public class PreparedQuery {
}
