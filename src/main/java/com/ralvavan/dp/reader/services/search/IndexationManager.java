/*
 * requestDBCopy starts a named background thread that walks the cache folder. copyIndexes copies
 * each issue's index.db to the app's database path when the target is missing or older than the
 * source, and copy streams the bytes. A failed copy deletes the partial target so that the next
 * run copies it again. Nothing tells the caller when copying has finished.
 */
package com.ralvavan.dp.reader.services.search;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the search index of each downloaded issue ("index.db" in its folder) into the app's databases
 * ("index_&lt;issue folder&gt;.db"), where the search reads them.
 */
public class IndexationManager {

    public static final String INDEX_FILE_NAME = "index.db";

    private final Activity _activity;

    public IndexationManager(Activity activity) {
        _activity = activity;
    }

    /**
     * Copies, in the background, the indexes of the issue folders under the cache folder.
     */
    public void requestDBCopy(final String cacheFolder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                copyIndexes(new File(cacheFolder));
            }
        }, "IndexationManager").start();
    }

    void copyIndexes(File cacheFolder) {
        File[] issues = cacheFolder.listFiles();
        // listFiles returns null when the folder is missing or can't be listed, and then nothing
        // is copied.
        if (issues == null) {
            return;
        }
        for (File issue : issues) {
            File index = new File(issue, INDEX_FILE_NAME);
            if (index.isFile()) {
                File target = _activity.getDatabasePath("index_" + issue.getName() + ".db");
                // Example: with the index modified at 2000 ms and the target at 1500 ms, the index
                // is copied again. With the target at 2500 ms, it is skipped.
                if (!target.exists() || target.lastModified() < index.lastModified()) {
                    try {
                        copy(index, target);
                    } catch (IOException e) {
                        // Removing the partial file keeps it from looking current, since its fresh
                        // timestamp would otherwise pass the age test on the next run.
                        target.delete();
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static void copy(File source, File target) throws IOException {
        // Creates the databases folder if needed. The result of mkdirs is ignored, so a folder
        // that can't be created fails later when the FileOutputStream opens.
        target.getParentFile().mkdirs();
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // The nested finally blocks close the output before the input, and close each
                // stream even when reading or writing throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
