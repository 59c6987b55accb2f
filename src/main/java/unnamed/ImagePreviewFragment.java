/*
 * Shows one image from a private cached copy and lets the host rotate it or replace it with a
 * cropped bitmap. onCreate makes or reuses the copy through ImagePathIndex. onActivityCreated
 * decodes the copy at reduced size with decodeFile and turns it by the EXIF angle from
 * getExifRotation. rotateImage and onCropResult change the copy, then ask the host
 * PreviewImageActivity to refresh the thumbnail for the original path. The source file is read
 * only when it is copied; every later read and write goes to cacheFile.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welsanor.hkbu.R;
import com.welsanor.imagechooser.activity.PreviewImageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePreviewFragment extends Fragment {

    /**
     * The file path
     */
    private String imagePath;
    /**
     * The working copy is set only in onCreate, so the fragment must be built with newInstance
     * arguments or later steps find it null.
     */
    private File cacheFile;
    private ImageView imageView;
    private int rotation = 0;

    public static ImagePreviewFragment newInstance( String imagePath ) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();

        Bundle args = new Bundle();
        args.putString( "imagePath", imagePath );

        fragment.setArguments( args );

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        if ( getArguments() != null ) {
            imagePath = getArguments().getString( "imagePath" );

            //The image does not have a cached version, hence create one first
            if ( ImagePathIndex.getInstance().getCachedFile( imagePath ) == null ) {
                // The copy keeps the file name in a folder named after the source's path, so
                // sources sharing a name get copies of their own. It is copied afresh, so a copy
                // left from an earlier preview is not reused.
                File file = new File ( getArguments().getString( "imagePath" ) );
                cacheFile = new File ( new File ( FileUtils.getCacheDir(), TextFormatter.md5( file.getAbsolutePath() ) ), file.getName() );
                //copy image file to cache directory
                cacheFile.getParentFile().mkdirs();
                FileUtils.copyFile( file, cacheFile );

                //Save filepath in memory
                ImagePathIndex.getInstance().put( imagePath, cacheFile );
            } else
                cacheFile = ImagePathIndex.getInstance().getCachedFile( imagePath );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_preview, container, false );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        imageView = ( ImageView ) getView().findViewById( R.id.ivImagePreview );
        Bitmap bitmap = decodeFile( cacheFile );
        //check if image is rotated, and rotate appropriately before displaying
        Uri imageUri = Uri.parse( cacheFile.getPath() );
        int rotationAngle = getExifRotation( getActivity(), imageUri, cacheFile.getAbsolutePath() );

        if ( rotationAngle != 0 )
            bitmap = rotateBitmap( bitmap, rotationAngle );
        imageView.setImageBitmap( bitmap );
    }

    public void onCropResult( Intent data ) {
        Bundle extras = data.getExtras();
        // The crop result must carry its bitmap under the "data" extra; the bitmap replaces the
        // view and is written over the copy, and the host is cast to PreviewImageActivity to
        // refresh the thumbnail.
        Bitmap selectedBitmap = extras.getParcelable( "data" );
        imageView.setImageBitmap( selectedBitmap );

        //save bitmap to file
        saveBitmap( selectedBitmap );

        //refresh the grid view
        ( ( PreviewImageActivity ) getActivity() ).refreshThumbnail( imagePath );
    }

    public void rotateImage() {
        Uri imageUri = Uri.parse( cacheFile.getPath() );
        //rotate existing orientation
        int rotationAngle = rotation = getExifRotation( getActivity(), imageUri, cacheFile.getAbsolutePath() );
        BitmapDrawable drawable = ( BitmapDrawable ) imageView.getDrawable();
        // The bitmap on screen already shows the earlier turns, so turning it by a further 90
        // degrees matches the new angle.
        Bitmap source = drawable.getBitmap();
        //save new rotated bitmap
        rotationAngle  = ( rotation + 90 ) % 360;
        Bitmap rotatedBitmap = applyRotation( cacheFile, source, rotationAngle );
        imageView.setImageBitmap( rotatedBitmap );

        //refresh the grid view
        ( ( PreviewImageActivity ) getActivity() ).refreshThumbnail( imagePath );
    }

    /**
     * Writes the bitmap over the copy as JPEG at quality 100, then records the copy in the index
     * again; a failed write is only printed, and the index is updated either way.
     */
    private void saveBitmap( Bitmap bitmap ) {
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream( cacheFile );
            bitmap.compress( Bitmap.CompressFormat.JPEG, 100, fileOutputStream );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if ( fileOutputStream != null ) {
                try {
                    fileOutputStream.close();
                } catch ( IOException ioE ) {
                    ioE.printStackTrace();
                }
            }
        }

        //Save filepath in memory
        ImagePathIndex.getInstance().put( imagePath, cacheFile );
    }

    public Bitmap rotateBitmap( Bitmap source, float angle ) {
        Matrix matrix = new Matrix();
        matrix.postRotate( angle );
        return Bitmap.createBitmap( source, 0, 0, source.getWidth(), source.getHeight(), matrix, true );
    }

    public static int getExifRotation( Context context, Uri imageUri, String imagePath ) {
        int degree = 0;

        try {
            context.getContentResolver().notifyChange( imageUri, null );
            File imageFile = new File( imagePath );

            ExifInterface exif = new ExifInterface( imageFile.getAbsolutePath() );
            int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
            // The cases are the EXIF orientation codes for turns of 90, 180 and 270 degrees;
            // mirrored codes, a missing tag and any exception all give 0.
            switch( orientation ) {
                case 6:
                    degree = 90;
                    break;
                case 3:
                    degree = 180;
                    break;
                case 8:
                    degree = 270;
                    break;
            }
            Log.d( "UChat", "Exit orientation: " + orientation );
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        return degree;
    }

    public Bitmap applyRotation( File file, Bitmap bitmap, int degrees ) {
        Matrix matrix = new Matrix();
        // The pixels turn by 90 degrees on each call; degrees only picks the EXIF code that is
        // written.
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
        // A path ending in png gets the turned pixels written over it; other files keep their
        // stored pixels and record the turn only in the orientation tag, which getExifRotation
        // reads on the next decode.
        if ( file.getPath().endsWith( "png" ) || file.getPath().endsWith( "PNG" ) ) {
            saveBitmap( rotatedBitmap );
        } else {
            //rotate with Exif data
            try {
                ExifInterface exif = new ExifInterface( file.getAbsolutePath() );
                int rotationValue = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
                if ( rotationValue != degrees ) {
                    // Maps the angle to its EXIF code: 90 to 6, 180 to 3, 270 to 8, and anything
                    // else, such as 0, to 1.
                    rotationValue = degrees == 90 ? 6 : degrees == 180 ? 3 : degrees == 270 ? 8 : 1;
                    exif.setAttribute( ExifInterface.TAG_ORIENTATION, rotationValue + "" );
                    exif.saveAttributes();
                }
            } catch ( Exception exception ) {
                exception.printStackTrace();
            }
        }

        return rotatedBitmap;
    }

    /**
     * Reads the bounds first without allocating pixels, then decodes again with a power-of-two
     * sample size; if the file cannot be opened it returns null.
     */
    public static Bitmap decodeFile( File f ) {
        Bitmap b = null;
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        FileInputStream fis;

        try {
            fis = new FileInputStream( f );
            BitmapFactory.decodeStream ( fis, null, o );
            fis.close();

            int scale = 1;
            int MAX_IMAGE_SIZE = 1280;
            // Picks the smallest power of two that brings the longer side to 1280 or less: a
            // 4000-pixel side gives 1280/4000 = 0.32, whose log base 0.5 is about 1.64, rounded up
            // to 2, so the scale is 4 and the side decodes near 1000.
            if ( o.outHeight > MAX_IMAGE_SIZE || o.outWidth > MAX_IMAGE_SIZE )
                scale = ( int ) Math.pow( 2, ( int ) Math.ceil( Math.log( ( double ) MAX_IMAGE_SIZE / ( double ) Math.max( o.outHeight, o.outWidth ) ) / Math.log( 0.5 ) ) );

            //Decode with inSampleSize
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = scale;
            fis = new FileInputStream( f );
            b = BitmapFactory.decodeStream( fis, null, bitmapOptions );
            fis.close();
        } catch ( FileNotFoundException fileNotFoundException ) {
        } catch ( IOException ioE ) {
        }

        return b;
    }
}
