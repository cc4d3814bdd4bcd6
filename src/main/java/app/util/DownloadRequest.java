/*
 * Holds the inputs of one download. The target directory is fixed when the object is built; the
 * id, listener and url are mutable fields that the caller fills in afterwards.
 */
package app.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorridor.gysdk.entity.GYDownloadListener;

import java.io.File;

public final class DownloadRequest {
    public final File dir;
    public int id;
    public GYDownloadListener listener;
    public String url;

    public DownloadRequest(@NonNull Context context) {
        // The directory is <external files dir>/download/. The mkdirs result is ignored, so an
        // existing directory is fine.
        dir = new File(context.getExternalFilesDir(null)+"/download/");
        dir.mkdirs();
    }
}
