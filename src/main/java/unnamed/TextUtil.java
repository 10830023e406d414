package unnamed;

public final class TextUtil {
    private TextUtil() {
    }

    /** The text after the last {@code delimiter}, or {@code missing} when there is none. */
    public static String substringAfterLast(String text, char delimiter, String missing) {
        int index = lastIndexOf(text, delimiter);
        return index == -1 ? missing : text.substring(index + 1);
    }

    public static int lastIndexOf(String text, char c) {
        return text.lastIndexOf(c);
    }

    /**
     * Case-sensitive search for {@code other}. {@code flags} marks the arguments left at their
     * defaults: 2 the start (search from 0), 4 the case (which is always matched).
     */
    public static int indexOf(String text, String other, int start, int flags) {
        return text.indexOf(other, (flags & 2) != 0 ? 0 : start);
    }
}
