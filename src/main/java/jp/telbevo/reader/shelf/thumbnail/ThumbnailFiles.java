/*
 * Maps image URLs to files under the environment's cache root and decodes those files into
 * bitmaps. fileFor is the path builder shared by the disk cache, the loader and the downloader.
 */
package jp.telbevo.reader.shelf.thumbnail;

import app.shelf.CommonEnvironment;

import app.exception.ApiException2;
import app.exception.ShelfException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.LogUtil2;

import java.io.File;

public abstract class ThumbnailFiles {
    public static Bitmap loadBitmap(String imageUrl) {
        File file = null;
        try {
            file = fileFor(imageUrl);
        } catch (IllegalArgumentException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (ShelfException e2) {
            LogUtil2.logExceptionDetail(e2);
        } catch (ApiException2 e3) {
            LogUtil2.logExceptionDetail(e3);
        }
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        BitmapFactory.Options option = new BitmapFactory.Options();
        // RGB_565 takes two bytes per pixel and has no alpha, half the memory of ARGB_8888.
        option.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getPath(), option);
    }

    // Builds the cache file name from the hash codes of both halves of the URL.
    public static String fileNameFor(String imageUrl) {
        // For an odd length the second half is longer, so a 5-character URL splits into 2 and 3
        // characters; hash codes may be negative, so the name can contain a minus sign.
        int position = imageUrl.length() / 2;
        return "cache" + String.valueOf(imageUrl.substring(0, position).hashCode()) + String.valueOf(imageUrl.substring(position).hashCode());
    }

    public static File fileFor(String imageUrl) throws ApiException2, ShelfException {
        if (imageUrl != null) {
            return new File(CommonEnvironment.getEnvironmentModel().getCacheRootDir(), fileNameFor(imageUrl));
        }
        // Null is rejected with an unchecked exception, and callers catch it alongside the checked
        // ones.
        throw new IllegalArgumentException("imageUrl=null");
    }
}
