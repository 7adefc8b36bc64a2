package DorneBex;

/**
 * A metadata value this back end never fills: it serves only empty arrays of it.
 */
public class IndexInfo {
}
