package DorneBex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The engine's small helpers for text, settings and files. All of them take null where a value
 * may be missing.
 */
public final class CoreUtils {

    private CoreUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String ifEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    // Settings say true as true, yes, on or 1, and false as false, no, off or 0.
    public static boolean toBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String text = value.trim().toLowerCase();
        if (text.equals("true") || text.equals("yes") || text.equals("on") || text.equals("1")) { //$NON-NLS-1$
            return true;
        }
        if (text.equals("false") || text.equals("no") || text.equals("off") || text.equals("0")) { //$NON-NLS-1$
            return false;
        }
        return defaultValue;
    }

    public static int toInt(String value, int defaultValue) {
        if (isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String booleanText(boolean value) {
        return value ? "true" : "false"; //$NON-NLS-1$
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean containsText(String text, String part, boolean ignoreCase) {
        if (text == null || part == null) {
            return false;
        }
        return ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part);
    }

    // Whether the list holds the value, ignoring case.
    public static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (equalsIgnoreCase(v, value)) {
                return true;
            }
        }
        return false;
    }

    // Fills {0}, {1}, ... with the arguments; quotes in the text are kept as they are.
    public static String format(String format, Object[] args) {
        String result = format;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i])); //$NON-NLS-1$
        }
        return result;
    }

    public static String errorMessage(Throwable e) {
        return isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
    }

    public static boolean hasCause(Throwable error, Class<? extends Throwable> type) {
        for (Throwable t = error.getCause(); t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    // Splits on the separator, optionally trimming each part; trailing empty parts are dropped.
    public static String[] split(String text, boolean trim, String separator) {
        String[] parts = text.split(Pattern.quote(separator));
        if (trim) {
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }
        }
        return parts;
    }

    // A list setting: the trimmed, non-empty entries.
    public static String[] splitList(String text, String separator) {
        List<String> list = new ArrayList<String>();
        for (String part : split(text, true, separator)) {
            if (part.length() > 0) {
                list.add(part);
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public static String decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String getTempPath() {
        return System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
    }

    public static String combinePath(String folder, String name) {
        return new File(folder, name).getPath();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
