/*
 * Wraps an emoji string as a value: equality and hash follow the text, so two instances built from
 * the same code point match in sets and maps.
 */
package unnamed;

/**
 * One emoji of the emoji panel: the text it puts into a field (one or more Unicode code points).
 */
public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    /**
     * Character.toChars gives two chars, a surrogate pair, for any code point above 0xFFFF.
     */
    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public static Emojicon fromChars(String chars) {
        return new Emojicon(chars);
    }

    public String getEmoji() {
        return emoji;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Emojicon && emoji.equals(((Emojicon) o).emoji);
    }

    @Override
    public int hashCode() {
        return emoji.hashCode();
    }
}
