/*
 * Prepares files for the scoring engine and the recorder. copyData brings the engine's data file
 * out of the APK assets into internal storage, where it has a real file path; copyFilesFassets
 * does the copying and walks asset folders recursively. getCacheRootDir gives the cache folder
 * that practice recordings are kept under. Errors are only logged, so a caller learns of a failed
 * copy only when the returned path cannot be opened.
 */
package com.zalvobex.evaluatesdk.Utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /** The scoring engine's data file in the assets. */
    private static final String DATA_ASSET = "tool.voice/data/asr.dat";

    /** The folder that recordings go under. */
    public static String getCacheRootDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * Copies the engine's data file from the assets into app storage, once, and returns its path.
     */
    public static String copyData(Context context) {
        // Only the last name of the asset path is kept, so the copy lands directly in the files
        // folder under the asset's file name.
        File data = new File(context.getFilesDir(), new File(DATA_ASSET).getName());
        // Once the file exists it is never copied again, and later starts reuse it.
        if (!data.exists()) {
            copyFilesFassets(context, DATA_ASSET, data.getPath());
        }
        return data.getPath();
    }

    /** Copies an asset file, or an asset folder with all it holds, to newPath. */
    public static void copyFilesFassets(Context context, String oldPath, String newPath) {
        try {
            String[] names = context.getAssets().list(oldPath);
            // AssetManager.list returns a folder's entries and an empty array for a file, which is
            // how the two are told apart here; a missing path also falls through to open() and
            // fails there.
            if (names != null && names.length > 0) {
                new File(newPath).mkdirs();
                for (String name : names) {
                    copyFilesFassets(context, oldPath + File.separator + name, newPath + File.separator + name);
                }
                return;
            }
            // try-with-resources closes both streams even when a read or a write throws.
            try (InputStream in = context.getAssets().open(oldPath);
                 OutputStream out = new FileOutputStream(newPath)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            TLog.log("copyFilesFassets " + oldPath + " failed: " + e);
        }
    }
}
