/*
 * Keeps one process-wide instance with two maps from an original image path to its working-copy
 * file. copies is filled by put as the preview makes copies; saved is a snapshot of it taken by
 * save. Every method on the instance is synchronized, so threads see the two maps change together.
 * After clear both maps are empty and their files have been deleted.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each image the chooser previews (its original path) to the working copy that the preview
 * rotates and crops. save() fixes the confirmed selection; clear() deletes the working copies and
 * forgets them all.
 */
public class ImagePathIndex {

    private static ImagePathIndex instance;

    /**
     * Keyed by the exact path string. A second put for the same path replaces the entry without
     * deleting the file it held before.
     */
    private final Map<String, File> copies = new HashMap<String, File>();
    private final Map<String, File> saved = new HashMap<String, File>();

    public static synchronized ImagePathIndex getInstance() {
        if (instance == null) {
            instance = new ImagePathIndex();
        }
        return instance;
    }

    public synchronized void put(String originalPath, File cachedFile) {
        copies.put(originalPath, cachedFile);
    }

    /** The working copy of the image, or null if it has none. */
    public synchronized File getCachedFile(String originalPath) {
        return copies.get(originalPath);
    }

    public File get(String originalPath) {
        return getCachedFile(originalPath);
    }

    /** The working copy if there is one, else the image itself; never null. */
    public synchronized File getImageFile(String originalPath) {
        File cached = copies.get(originalPath);
        return cached != null ? cached : new File(originalPath);
    }

    /** The user confirmed the selection: its copies are the images to send. */
    public synchronized void save() {
        // Replaces the snapshot wholesale; the snapshot refers to the same File objects, and the
        // files on disk are not duplicated.
        saved.clear();
        saved.putAll(copies);
    }

    /** Deletes the working copies and forgets every entry. */
    public synchronized void clear() {
        for (File file : copies.values()) {
            file.delete();
        }
        // A file held in both maps is deleted twice; the second File.delete just returns false.
        for (File file : saved.values()) {
            file.delete();
        }
        copies.clear();
        saved.clear();
    }
}
