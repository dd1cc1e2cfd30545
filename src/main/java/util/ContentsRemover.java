/*
 * Deletes each non-null element of a raw list as a file path, taken from the element's toString(),
 * through LocalFileManager; a null list does nothing.
 */
package util;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import jp.telbevo.reader.control.helper.LocalFileManager;

/**
 * Removes the stored files of a volume (the paths BookShelfDao.getContentsFiles lists).
 */
public class ContentsRemover {

    private ContentsRemover() {
    }

    public static void removeFiles(ArrayList files, Context context) {
        if (files == null) {
            return;
        }
        for (Object path : files) {
            if (path != null) {
                LocalFileManager.getInstance(context).deleteFile(new File(path.toString()));
            }
        }
    }
}
