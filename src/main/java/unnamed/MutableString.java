package unnamed;

/**
 * A text held in a reusable char buffer: the menus, the HUD and the text pages build their strings in it
 * without allocating. "%0", "%1", ... in a text stand for the arguments of {@link #withArguments}.
 */
public final class MutableString {
    private char[] chars;
    private int length;

    public MutableString() {
        this(16, 0);
    }

    /**
     * The second argument is ignored. The text starts empty, whatever the capacity.
     */
    public MutableString(int capacity, int unused) {
        chars = new char[capacity];
    }

    public MutableString(char[] source, int offset, int count) {
        // The characters are copied, so later changes to source do not reach this text.
        chars = new char[count];
        System.arraycopy(source, offset, chars, 0, count);
        length = count;
    }

    public MutableString(String text) {
        this(text.toCharArray(), 0, text.length());
    }

    public int length() {
        return length;
    }

    /** Grows the buffer as needed; new characters are blank. */
    public void setLength(int newLength) {
        if (newLength > chars.length) {
            // Grows to at least twice the old size: from 16, a length of 17 gives 32.
            char[] grown = new char[Math.max(newLength, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
        // Only characters past the old length are blanked. To blank a whole text, set the length
        // to 0 first.
        for (int i = length; i < newLength; i++) {
            chars[i] = ' ';
        }
        length = newLength;
    }

    public void setChar(int index, char c) {
        chars[index] = c;
    }

    public char charAt(int index) {
        return chars[index];
    }

    public MutableString copy() {
        return new MutableString(chars, 0, length);
    }

    public MutableString withArgument(String argument) {
        return withArguments(new MutableString[] {new MutableString(argument)});
    }

    /** A new text with each "%n" replaced by arguments[n]. */
    public MutableString withArguments(MutableString[] arguments) {
        // Starts with room for 16 more characters; it grows through setLength as arguments are
        // appended.
        MutableString result = new MutableString(length + 16, 0);
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            // Only one digit is read, so "%12" is argument 1 followed by '2'. A '%' at the end, or
            // one followed by a digit with no argument, is copied as it is.
            int argIndex = i + 1 < length ? chars[i + 1] - '0' : -1;
            if (c == '%' && argIndex >= 0 && argIndex < arguments.length) {
                result.append(arguments[argIndex]);
                i++;
            } else {
                result.setLength(result.length + 1);
                result.chars[result.length - 1] = c;
            }
        }
        return result;
    }

    private void append(MutableString text) {
        int start = length;
        setLength(length + text.length);
        System.arraycopy(text.chars, 0, chars, start, text.length);
    }

    public String toString() {
        return new String(chars, 0, length);
    }
}
