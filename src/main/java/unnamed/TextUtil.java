/*
 * Static helpers for cutting text at the last occurrence of a character.
 */
package unnamed;

public final class TextUtil {
    private TextUtil() {
    }

    /** The text after the last {@code delimiter}, or {@code missing} when there is none. */
    public static String substringAfterLast(String text, char delimiter, String missing) {
        int index = lastIndexOf(text, delimiter);
        // With a dot, photo.tar.gz gives gz, README gives missing, and a trailing dot gives an
        // empty string.
        return index == -1 ? missing : text.substring(index + 1);
    }

    public static int lastIndexOf(String text, char c) {
        return text.lastIndexOf(c);
    }
}
