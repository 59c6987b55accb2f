/*
 * Implementations that touch views must switch to the main thread themselves.
 */
package unnamed;

/**
 * Told what came of an ImageChooser: the picture chosen, or why there is none. It may be told on
 * a worker thread.
 */
public interface ImageChooserListener {

    void onImageChosen(AvatarSource avatar);

    void onError(String message);
}
