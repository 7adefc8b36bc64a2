package DorneBex;

/**
 * Options of SqlQuery.parse.
 */
public class ParseOptions {
}
