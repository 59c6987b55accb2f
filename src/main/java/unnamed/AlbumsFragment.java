/*
 * Shows the device's image folders as a grid of albums built from MediaStore and passes the tapped
 * folder to the host activity. onCreate reads the folder path from the arguments set by
 * newInstance. onActivityCreated finds the grid and empty view and calls showFiles. showFiles
 * reuses the list held by FileStore when it is non-empty; otherwise it queries with loadAlbums,
 * sorts the result and stores it. loadAlbums runs one grouped query for the folders and, through
 * countImagesInBucket, one more query per folder for its image count.
 */
package unnamed;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welsanor.imagechooser.customviews.GridViewCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class AlbumsFragment extends Fragment {

    private GridViewCompat gridView;
    private TextView emptyView;
    private ThumbnailLoader imageLoader;
    private String directoryPath;
    /**
     * Set in onAttach and cleared in onDetach, so it holds the host only while the fragment is
     * attached.
     */
    private OnFileChooseListener listener;
    private ArrayList<FileItem> files;

    public static AlbumsFragment newInstance( String dirPath ) {
        AlbumsFragment fragment = new AlbumsFragment();

        Bundle args = new Bundle();
        args.putString( "dirPath", dirPath );

        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        imageLoader = new ThumbnailLoader( getActivity() );
        files = new ArrayList<FileItem>();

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
        emptyView = ( TextView ) getView().findViewById( ResourceIds.Id.tvEmpty );

        // Runs here rather than in onCreate because showFiles needs the grid and empty views,
        // which can only be looked up once the layout is inflated.
        showFiles( directoryPath );
    }

    public ArrayList<FileItem> loadAlbums() {

        ArrayList<FileItem> albums = new ArrayList<FileItem>();

        String[] projection = { MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA };
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        //the selection closes the WHERE clause early to group the rows by bucket
        Cursor cur = getActivity().getContentResolver().query( images, projection, "1) GROUP BY 1,(2", null, "MAX(datetaken) DESC" );

        // Each grouped row stands for one folder, ordered by the newest DATE_TAKEN inside it; its
        // DATA column gives one image path from that folder, and that path's parent directory
        // becomes the album's file.
        if ( cur.moveToFirst() ) {
            int bucketNameCol = cur.getColumnIndex ( MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME );
            int dataCol = cur.getColumnIndex ( MediaStore.Images.Media.DATA );

            do {
                String bucket = cur.getString( bucketNameCol );
                String data = cur.getString( dataCol );
                File file = new File( data );

                // The item's file is the folder while its path keeps the sample image's path; a
                // folder with 25 images yields one "Folder" item with count 25.
                FileItem album = new FileItem( new File( file.getParent() ), "Folder" );
                album.setPath( file.getPath() );
                album.setCount( countImagesInBucket( bucket ) );
                albums.add( album );

            } while ( cur.moveToNext() );
        }
        cur.close();

        return albums;
    }

    /**
     * Matches by display name rather than BUCKET_ID, so images in any folders sharing a name are
     * counted together.
     */
    private int countImagesInBucket( String bucket ) {
        String[] projection = { MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA };

        String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
        String[] whereArgs = { String.valueOf( bucket ) };
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cur = getActivity().getContentResolver().query( images, projection, where, whereArgs, null );
        int count = cur.getCount();
        cur.close();

        return count;
    }

    /**
     * Populate the GridView with retrieved files. If no files are found, an
     * Empty message is shown instead
     * @param path directory path
     */
    public void showFiles( String path ) {
        //try loading the list from FileStore if it exists
        if ( FileStore.getInstance().getFiles().size() == 0 ) {
            File selected_directory = new File( path );
            // MediaStore is queried only while FileStore holds nothing; once a non-empty list is
            // stored, later calls reuse it without querying.
            files = loadAlbums();

            //show empty message if directory has no files
            if ( files.size() == 0 ) {
                // An empty result is never stored, so the next call queries MediaStore again.
                emptyView.setVisibility( View.VISIBLE );
                gridView.setVisibility( View.GONE );
                return;
            }

            // Sorted before it is stored, so a list reused from FileStore is already in order.
            Collections.sort( files );
            FileStore.getInstance().setFiles( files );
        } else
            files = FileStore.getInstance().getFiles();

        //update grid with files
        gridView.setAdapter( new AlbumAdapter( getActivity(), ResourceIds.Layout.list_file_info, imageLoader, files ) );
        // The handler reads the item back from the adapter set just above and passes its folder,
        // not the sample image, to the host.
        gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> arg0, View arg1, int position, long arg3 ) {
                FileItem item = ( ( AlbumAdapter ) gridView.getAdapter() ).getAlbum( position );
                File folder = item.getFile();

                listener.onFileChosen( folder );
            }
        } );
    }

    public interface OnFileChooseListener {
        public void onFileChosen( File filePath );
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

        try {
            // Attaching fails with a ClassCastException that carries a readable message when the
            // host does not implement OnFileChooseListener.
            listener = ( OnFileChooseListener ) activity;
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
        // The thumbnail cache is cleared on every stop as well as on detach.
        imageLoader.clearCache();
    }
}
