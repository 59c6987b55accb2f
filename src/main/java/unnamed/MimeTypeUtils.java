/*
 * Works out a file's MIME type. It first tries the text after the last dot, using Android's
 * extension map. If that fails, it reads only the file's image header with BitmapFactory, which
 * returns null for files that are not images.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import java.io.File;

public class MimeTypeUtils {
	public static String getMimeType(File file) {
		return getMimeType(file.getAbsolutePath());
	}

	public static String getMimeType(String filePath) {
		String extension = "";

		int i = filePath.lastIndexOf('.');
		// A dot at index 0, as in ".profile", is not treated as an extension separator, so the
		// extension stays empty.
		if (i > 0) {
			extension = filePath.substring(i + 1);
		}

		String extractedMimeType = null;

		if (extension != null) {
			extractedMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		if (extractedMimeType == null) {
			BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();

			// inJustDecodeBounds reads only the header, so no pixel data is loaded. outMimeType
			// stays null if the file cannot be decoded.
			mBitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, mBitmapOptions);

			extractedMimeType = mBitmapOptions.outMimeType;

		}

		return extractedMimeType;
	}

}
