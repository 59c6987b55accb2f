/*
 * Holds one chooser entry: a fixed file and type, plus a thumbnail path and count set afterwards,
 * which stay null and 0 until set.
 */
package unnamed;

import java.io.File;

/**
 * One tile of the image chooser: a folder (an image bucket, with the path of its newest image as
 * thumbnail and its image count) or an image. Items sort by file name, ignoring case.
 */
public class FileItem implements Comparable<FileItem> {

    private final File file;
    private final String type;
    private String thumbnailPath;
    private int size;

    public FileItem(File file, String type) {
        this.file = file;
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    /** "Folder" or "Image". */
    public String getType() {
        return type;
    }

    /** The image shown as the folder's thumbnail. */
    public void setPath(String path) {
        this.thumbnailPath = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /** The number of images in the folder. */
    public void setCount(int count) {
        this.size = count;
    }

    /**
     * The folder's image count from setCount, not a byte size.
     */
    public int getSize() {
        return size;
    }

    @Override
    public int compareTo(FileItem other) {
        // Only the last name segment is compared, ignoring case, so "a.jpg" sorts before "B.jpg",
        // and "DCIM" in two places compares as equal.
        return file.getName().compareToIgnoreCase(other.getFile().getName());
    }
}
