/*
 * Keeps one lazily created instance whose list this class only ever swaps, never changes in place;
 * getFiles hands out the live list.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The image chooser's album list, kept for the whole process so that going back to the albums
 * does not query the MediaStore again. close() forgets it, so the next chooser queries afresh.
 */
public class FileStore {

    private static FileStore instance;

    private ArrayList<FileItem> files = new ArrayList<FileItem>();

    public static synchronized FileStore getInstance() {
        if (instance == null) {
            instance = new FileStore();
        }
        return instance;
    }

    /** Never null; empty until setFiles and after close. */
    public synchronized ArrayList<FileItem> getFiles() {
        return files;
    }

    public synchronized void setFiles(ArrayList<FileItem> files) {
        // A null argument stores a fresh empty list, which keeps getFiles non-null.
        this.files = files != null ? files : new ArrayList<FileItem>();
    }

    public synchronized void close() {
        // Replaces the list rather than clearing it, so a list already handed out keeps its items.
        files = new ArrayList<FileItem>();
    }
}
