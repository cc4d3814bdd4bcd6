package app.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorridor.gysdk.entity.GYDownloadListener;

import java.io.File;

public final class DownloadTask2 {
    public final File dir;
    public int progress;
    public GYDownloadListener listener;
    public String name;

    public DownloadTask2(@NonNull Context context) {
        // The directory is <external files dir>/download/. The mkdirs result is ignored, so an
        // existing directory is fine.
        dir = new File(context.getExternalFilesDir(null)+"/download/");
        dir.mkdirs();
    }
}
