/*
 * Declares the listener through which the emoji panel reports picks, with default methods so an
 * implementer overrides only the name it uses.
 */
package unnamed;

/**
 * Callbacks of the emoji panel (com.rockerhieu.emojicon.EmojiconsFragment) to its activity.
 */
public class EmojiconFragmentHelper {

    /**
     * Told which emoji was picked. The panel calls onEmojiconClicked (the library's name); the
     * screens implement it under either name, and the short default hands on to
     * onEmojiconSelected.
     */
    public interface OnEmojiconClickListener {
        default void onEmojiconSelected(Emojicon emojicon) {
        }

        /**
         * An implementer that overrides neither method makes a pick do nothing.
         */
        default void onEmojiconClicked(Emojicon emojicon) {
            onEmojiconSelected(emojicon);
        }
    }
}
