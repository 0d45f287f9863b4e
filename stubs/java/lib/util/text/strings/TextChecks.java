/*
 * Stand-in for an outside text helper that no registry serves: the one check the app calls.
 */
package lib.util.text.strings;

public final class TextChecks {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
