/*
 * Shows the images of one folder as a grid, newest first, and lets the user open one image or pick
 * up to ten to hand to the host. showImages queries MediaStore through loadImages, sorts with
 * dateComparator and keeps the adapter. The click handlers, toggleSelection and SelectionCallback
 * all share that adapter's selection flags. A long press starts a support action mode with a first
 * selection; while actionMode is set, taps toggle items instead of opening them. The host must be
 * an ImageChooserActivity, an ActionBarActivity and an OnImagesChooseListener.
 */
package unnamed;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.welsanor.imagechooser.activity.ImageChooserActivity;
import com.welsanor.imagechooser.customviews.GridViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the
 * {@link OnImagesChooseListener} interface.
 */
public class ImagesFragment extends Fragment {

    private GridViewCompat gridView;
    private ThumbnailLoader imageLoader;
    private String directoryPath;
    private OnImagesChooseListener listener;
    /**
     * Set while a selection is in progress; the click handlers branch on it.
     */
    private ActionMode actionMode;
    /**
     * Replaced by each showImages call, which drops any flags the old adapter held, and read by
     * the handlers and SelectionCallback.
     */
    private AlbumAdapter adapter;

    /**
     * Orders by lastModified, newest first: the second item's date is compared to the first's, so
     * a file modified at 2000 ms sorts before one at 1000 ms, and a file that no longer exists,
     * with lastModified 0, sorts last.
     */
    private static Comparator<FileItem> dateComparator = new Comparator() {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByModified( ( FileItem ) lhs, ( FileItem ) rhs );
        }

        public int compareByModified( FileItem f, FileItem f2 ) {
            Date d = new Date( f.getFile().lastModified() );
            return new Date( f2.getFile().lastModified() ).compareTo(d);
        }
    };

    public static ImagesFragment newInstance( String dirPath ) {
        ImagesFragment fragment = new ImagesFragment();

        Bundle args = new Bundle();
        args.putString( "dirPath", dirPath );

        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        imageLoader = new ThumbnailLoader( getActivity() );
        ( ( ImageChooserActivity ) getActivity() ).setFragmentListener( this );

        if ( getArguments() != null ) {
            directoryPath = getArguments().getString( "dirPath" );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( ResourceIds.Layout.fragment_albums_list, container, false );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        gridView = ( GridViewCompat ) getView().findViewById( ResourceIds.Id.gvFiles );

        showImages( directoryPath );
    }

    public ArrayList<FileItem> loadImages( File folder ) {

        ArrayList<FileItem> albums = new ArrayList<FileItem>();

        String[] projection = { MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA };
        String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        // Matches the folder's name against BUCKET_DISPLAY_NAME, so images from other folders with
        // the same name are included; only each row's DATA path is used.
        String[] whereArgs = { folder.getName() };
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cur = getActivity().getContentResolver().query( images, projection, where, whereArgs, null );

        if ( cur.moveToFirst() ) {

            int dataCol = cur.getColumnIndex ( MediaStore.Images.Media.DATA );

            do {
                String data = cur.getString( dataCol );
                File file = new File( data );

                FileItem album = new FileItem( file, "Image" );
                albums.add(album);

            } while (cur.moveToNext());
        }
        cur.close();

        return albums;
    }

    /**
     * Populate the GridView with retrieved files. If no files are found, an
     * Empty message is shown instead
     * @param path
     */
    public void showImages( String path ) {
        File selected_directory = new File( path );
        ArrayList<FileItem> files = new ArrayList<FileItem>();

        files = loadImages( selected_directory );

        //Sort image by last modified date
        Collections.sort( files, dateComparator );

        //update grid if files
        adapter = new AlbumAdapter( getActivity(), ResourceIds.Layout.list_file_info, imageLoader, files );
        gridView.setAdapter( adapter );
        gridView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick( AdapterView<?> arg0, View view, int position, long arg3 ) {
                // A long press is ignored while a selection is running; otherwise it starts one
                // with the pressed item.
                if ( actionMode != null )
                    return false;

                startSelection( view, position );

                return true;
            }
        } );
        gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> arg0, View view, int position, long arg3 ) {
                if ( actionMode == null ) {
                    File folder = adapter.getAlbum( position ).getFile();
                    ArrayList<String> imagePaths = new ArrayList<String>();
                    // Outside selection a tap opens just that image, passed as a one-path list
                    // together with its view and position.
                    imagePaths.add( folder.getPath() );
                    listener.onImageOpened( imagePaths, view, position );
                } else {
                    FrameLayout v = ( FrameLayout ) view.findViewById( ResourceIds.Id.flSelector );
                    // toggleSelection reads the current flag, so it must run before setSelected
                    // stores the flipped value.
                    adapter.setSelected( position, toggleSelection( v, position ) );
                    boolean isValid = true;

                    /*Disables selection */
                    if ( adapter.getSelectedCount() > 10 ) {
                        adapter.setSelected( position, false );
                        v.setBackgroundResource( ResourceIds.Drawable.image_selector );
                        isValid = false;
                        String error = "Cannot share more than 10 media items.";
                        Toast.makeText( getActivity(), error, Toast.LENGTH_LONG ).show();
                    }

                    if ( !isValid )
                        return;

                    // Deselecting the last item ends the selection, for example going from 1 to 0
                    // calls stopSelection.
                    if ( adapter.getSelectedCount() > 0 )
                        actionMode.setTitle( adapter.getSelectedCount() + " Selected" );
                    else
                        stopSelection();
                }
            }
        } );
    }

    /**
     * Flips the flag only in the returned value and sets the background to match; the caller
     * stores the value with setSelected.
     */
    private boolean toggleSelection( FrameLayout v, int selectedIndex ) {
        boolean selected = !adapter.isSelected( selectedIndex );

        if ( selected )
            v.setBackgroundResource( ResourceIds.Drawable.image_background_pressed );
        else
            v.setBackgroundResource( ResourceIds.Drawable.image_selector );

        return selected;
    }

    public void startSelection( View view, int position ) {
        // The host must be an ActionBarActivity; the pressed item becomes the first selected, so a
        // fresh selection titles "1 Selected".
        actionMode = ( ( ActionBarActivity ) getActivity() ).startSupportActionMode( new SelectionCallback() );

        FrameLayout v = ( FrameLayout ) view.findViewById( ResourceIds.Id.flSelector );
        adapter.setSelected( position, toggleSelection( v, position ) );

        actionMode.setTitle( adapter.getSelectedCount() + " Selected" );
    }

    public void stopSelection() {
        // Finishing the mode leads to onDestroyActionMode, which clears the flags; nulling the
        // field makes taps open images again.
        if ( actionMode != null ) {
            actionMode.finish();
            actionMode = null;
        }
    }

    public interface OnImagesChooseListener {
        public void onImagesSelected( ArrayList<String> files );
        public void onImageOpened( ArrayList<String> files, View view, int position );
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        try {
            // Attaching fails with a ClassCastException when the host does not implement
            // OnImagesChooseListener.
            listener = ( OnImagesChooseListener ) activity;
        } catch ( ClassCastException e ) {
            throw new ClassCastException( activity.toString() + " must implement OnFileChooseListener" );
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        imageLoader.clearCache();
    }

    @Override
    public void onStop() {
        super.onStop();
        imageLoader.clearCache();
    }

    final class SelectionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode( ActionMode mode, Menu menu ) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate( ResourceIds.Menu.menu_cab, menu );
            return true;
        }

        @Override
        public boolean onPrepareActionMode( ActionMode mode, Menu menu ) {
            // False tells the action mode the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked( ActionMode mode, MenuItem menuItem ) {
            // Flags are walked in adapter order, so paths reach the host in grid order; the mode
            // stays open after sending.
            ArrayList<Boolean> values = adapter.getSelectionFlags();
            int len = values.size();
            ArrayList<String> selectedImages = new ArrayList<String>();
            int selectCount = 0;

            for ( int i = 0; i < len; i++ ) {
                if ( values.get(i) ) {
                    selectCount++;
                    FileItem item = adapter.getAlbum( i );
                    File file = item.getFile();
                    selectedImages.add( file.getPath() );
                }
            }

            listener.onImagesSelected( selectedImages );

            return true;
        }

        @Override
        public void onDestroyActionMode( ActionMode mode ) {
            // Cleanup runs only for the mode held in the field, which is then cleared so taps open
            // images again.
            if ( mode == actionMode ) {
                actionMode = null;
                clearSelection();
            }
        }
    }

    private void clearSelection() {
        adapter.clearSelection();
        // Makes the grid rebind its item views once the adapter's flags are cleared.
        adapter.notifyDataSetChanged();
    }
}
