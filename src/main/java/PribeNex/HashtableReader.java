package PribeNex;

import java.util.Hashtable;

/**
 * Reads the attributes of a parsed record.
 */
final class HashtableReader {

    /** The value of key, or "" when the record lacks it. */
    static String getString(Hashtable table, String key) {
        Object value = table.get(key);
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    /** The value of key as a number, or def when it is missing or no number. */
    static int getInt(Hashtable table, String key, int def) {
        Object value = table.get(key);
        if (value == null) {
            return def;
        }
        try {
            // trim lets a number padded with spaces parse. Text such as "12a" throws and gives
            // def.
            return Integer.parseInt(value.toString().trim());
        } catch (Exception e) {
            return def;
        }
    }
}
