package DorneBex;

/**
 * What the engine knows of SQL function names.
 */
public final class FunctionNames {

    private FunctionNames() {
    }

    // The aggregates of standard SQL.
    public static boolean isAggregate(String name) {
        return CoreUtils.equalsIgnoreCase(name, "COUNT") || CoreUtils.equalsIgnoreCase(name, "SUM") //$NON-NLS-1$ //$NON-NLS-2$
                || CoreUtils.equalsIgnoreCase(name, "AVG") || CoreUtils.equalsIgnoreCase(name, "MIN") //$NON-NLS-1$ //$NON-NLS-2$
                || CoreUtils.equalsIgnoreCase(name, "MAX"); //$NON-NLS-1$
    }
}
