package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public abstract class BitmapSaver {
	/**
	 * Saves bitmap as a quality-90 JPEG named fileName in the public Pictures folder, replacing any
	 * existing file. Returns false when the file cannot be opened, encoded or written.
	 */
	public static boolean saveToGallery(Context context, Bitmap bitmap, String fileName) {
		String picturesDir = Objects.requireNonNull(Environment.getExternalStorageDirectory()).getPath() + File.separator + Environment.DIRECTORY_PICTURES;
		File file = new File(picturesDir + File.separator + fileName);
		if (file.exists()) {
			file.delete();
		}
		try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
				return false;
			}
			fileOutputStream.flush();
			fileOutputStream.close();
			// Asks the media scanner to index the file so gallery apps list it.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + picturesDir + File.separator + fileName)));
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
