package DorneBex;

/**
 * What the engine knows of SQL function names.
 */
public final class FunctionNames {

    private FunctionNames() {
    }

    public static boolean isAggregate(String name) {
        throw new UnsupportedOperationException("isAggregate"); //$NON-NLS-1$
    }
}
