/*
 * Shows image path strings as thumbnails, with a parallel list of Boolean selection flags in which
 * only the first entry starts selected. getView reuses rows through a ViewHolder tag, hides the
 * overlay frame and then picks a thumbnail source. The literal entry "add" shows an add icon, a
 * path with an entry in ImagePathIndex loads that entry's path, and any other path is loaded as
 * given. The selector background follows the flag at the row's position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.welsanor.hkbu.customviews.OptimizedImageView;

import java.util.ArrayList;

public class SelectedImagesAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResId;
    private ArrayList<String> paths;
    private LayoutInflater inflater;
    private ThumbnailLoader imageLoader;
    /**
     * Matches paths by index and is sized once in the constructor, so index-based calls assume the
     * path list keeps that length.
     */
    private ArrayList<Boolean> selectedFlags;

    public SelectedImagesAdapter(Context context, int layoutResourceId,
                                 ThumbnailLoader imageLoader,
                                 ArrayList<String> paths) {
        super(context, layoutResourceId, paths);

        this.context = context;
        this.layoutResId = layoutResourceId;
        this.paths = paths;

        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.imageLoader = imageLoader;

        selectedFlags = new ArrayList<Boolean>();
        for (int i = 0; i < this.paths.size(); i++) {
            // Only index 0 starts as true. An empty path list gives an empty flag list.
            selectedFlags.add(i == 0);
        }
    }

    @Override
    public Object getItem(int i) {
        return getPath(i);
    }

    public String getPath(int i) {
        return this.paths.get(i);
    }

    // Update item selection status
    public void setSelected(int index, boolean selected) {
        selectedFlags.set(index, selected);
    }

    // Clear item selection
    public void clearSelection() {
        // Sets every flag to false, including the first one that the constructor selected.
        for (int i = 0; i < this.paths.size(); i++) {
            selectedFlags.set(i, false);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        String path = paths.get(position);
        if (view == null) {
            ViewHolder holder = new ViewHolder();

            view = inflater.inflate(layoutResId, null);

            holder.thumbnail = (OptimizedImageView) view
                    .findViewById(ResourceIds.Id.ivThumbnail);

            holder.selectorFrame = (FrameLayout) view
                    .findViewById(ResourceIds.Id.flSelector);

            holder.badgeFrame = (FrameLayout) view
                    .findViewById(ResourceIds.Id.flAlbum);

            view.setTag(holder);

        }

        if (path != null) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // The overlay frame is hidden for every non-null path, so these rows never show it.
            holder.badgeFrame.setVisibility(View.GONE);

            // "add" marks the button entry for adding another image
            if (path.equals("add")) {
                holder.thumbnail.setImageDrawable(context.getResources()
                        .getDrawable(ResourceIds.Drawable.ic_menu_add));
            } else if (ImagePathIndex.getInstance().get(path) == null) {
                // With no index entry, the stored string itself is loaded as the image path, using
                // the same 150 argument as the indexed branch.
                imageLoader.displayImage(path, holder.thumbnail, 150);
            } else {
                imageLoader.displayImage(ImagePathIndex.getInstance().get(path).getPath(), holder.thumbnail, 150);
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
        FrameLayout badgeFrame;
    }
}
