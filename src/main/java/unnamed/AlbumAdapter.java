/*
 * Shows FileItem entries as grid or list rows, and keeps a parallel list of Boolean selection
 * flags that the selection methods read and write by position. getView inflates a row once and
 * caches its child views in a ViewHolder tag, then fills the row. Folder-type items load their
 * thumbnail path and show an overlay with their name and size. Other items load the file's own
 * path and hide that overlay. Each row's selector background is set from the flag at its position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welsanor.hkbu.customviews.OptimizedImageView;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResId;
    private List<FileItem> albums;
    private LayoutInflater inflater;
    private ThumbnailLoader imageLoader;
    /**
     * Holds one flag per album at the same index as albums. It is filled with false in the
     * constructor and never resized, so every index-based call assumes the album list keeps the
     * length it had at construction.
     */
    private ArrayList<Boolean> selectedFlags;

    public AlbumAdapter(Context context, int layoutResourceId,
                        ThumbnailLoader imageLoader,
                        List<FileItem> albums) {
        super(context, layoutResourceId, albums);

        this.context = context;
        this.layoutResId = layoutResourceId;
        this.albums = albums;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.imageLoader = imageLoader;

        selectedFlags = new ArrayList<Boolean>();
        for (int i = 0; i < this.albums.size(); i++) {
            selectedFlags.add(false);
        }
    }

    @Override
    public Object getItem(int i) {
        // Returns the FileItem at position i, so callers can cast the Object from getItem straight
        // to FileItem.
        return getAlbum(i);
    }

    public FileItem getAlbum(int i) {
        return this.albums.get(i);
    }

    // Update item selection status
    public void setSelected(int index, boolean selected) {
        selectedFlags.set(index, selected);
    }

    // Get item selection status
    public boolean isSelected(int index) {
        return selectedFlags.get(index);
    }

    // Clear item selection
    public void clearSelection() {
        for (int i = 0; i < this.albums.size(); i++) {
            selectedFlags.set(i, false);
        }
    }

    // Get the selected item count
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < selectedFlags.size(); i++) {
            if (selectedFlags.get(i)) count++;
        }
        return count;
    }

    // Get the selection flags
    public ArrayList<Boolean> getSelectionFlags() {
        // Returns the live flag list, not a copy, so any edit by the caller changes what getView
        // draws.
        return selectedFlags;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        FileItem album = albums.get(position);
        if (view == null) {
            ViewHolder holder = new ViewHolder();

            view = inflater.inflate(layoutResId, null);

            holder.thumbnail =
                    (OptimizedImageView) view.findViewById(ResourceIds.Id.ivThumbnail);

            holder.selectorFrame =
                    (FrameLayout) view.findViewById(ResourceIds.Id.flSelector);

            holder.albumFrame =
                    (FrameLayout) view.findViewById(ResourceIds.Id.flAlbum);

            holder.albumName =
                    (TextView) view.findViewById(ResourceIds.Id.tvAlbumName);

            holder.albumSize =
                    (TextView) view.findViewById(ResourceIds.Id.tvAlbumSize);

            view.setTag(holder);

        }

        // A null entry leaves the row exactly as inflated or as recycled, so any earlier content
        // still shows.
        if (album != null) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Only a type equal to Folder, ignoring case, gets the overlay with name and size.
            // Every other type loads its file path and hides the overlay, so the overlay's old
            // text stays out of sight.
            if (album.getType().equalsIgnoreCase("Folder")) {
                imageLoader.displayImage(album.getThumbnailPath(), holder.thumbnail, 310);
                holder.albumFrame.setVisibility(View.VISIBLE);
                holder.albumName.setText(album.getFile().getName());
                // Concatenating with an empty string turns the size into text. Passing a bare int
                // to setText would be treated as a string resource ID.
                holder.albumSize.setText("" + album.getSize());
            } else {
                imageLoader.displayImage(album.getFile().getPath(), holder.thumbnail, 310);
                holder.albumFrame.setVisibility(View.GONE);
            }

            // Update background, according to selection
            if (selectedFlags.get(position)) {
                holder.selectorFrame.setBackgroundResource(ResourceIds.Drawable.image_background_pressed);
            } else {
                holder.selectorFrame.setBackgroundResource(ResourceIds.Drawable.image_selector);
            }
        }

        return view;
    }

    static class ViewHolder {
        OptimizedImageView thumbnail;
        FrameLayout selectorFrame;
        FrameLayout albumFrame;
        TextView albumName;
        TextView albumSize;
    }
}
