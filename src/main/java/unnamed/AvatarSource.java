/*
 * Immutable holder for the path of a chosen picture file; AvatarUploadTask reads the picture's
 * bytes from it.
 */
package unnamed;

/**
 * A picture chosen for an avatar: the file that holds it.
 */
public class AvatarSource {

    private final String filePath;

    public AvatarSource(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
