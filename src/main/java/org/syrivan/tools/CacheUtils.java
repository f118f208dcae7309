/*
 * Empties a folder recursively: each subfolder is emptied before it is deleted, since deleting a
 * non-empty folder fails.
 */
package org.syrivan.tools;

import java.io.File;

/**
 * Cache folder helpers
 *
 */
public class CacheUtils
{
    /**
     * Delete everything inside the directory, which itself is kept. A missing directory is left
     * as it is.
     *
     * @param directory The directory to empty
     */
    public static void clearDirectory(File directory)
    {
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a readable directory.
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                clearDirectory(file);
            file.delete();
        }
    }
}
