/*
 * Extracts every entry of the zip file at zipPath into destPath. It creates the destination and
 * any missing parent directories, can drop each entry name's first directory segment, and rejects
 * any entry whose path resolves outside the destination. Each entry is copied through a buffer
 * whose size comes from a resource bundle. All failures are reported as ExtractException, and the
 * zip file is closed in a finally block whatever happens.
 */
package app.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.exception.ExtractException;

/**
 * zipファイルの展開クラス
 */
public abstract class ZipExtractor {

    /**
     * resourceのbundle定義
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    /**
     * Unzip処理<br>
     * zipファイルを zipPathで指定したパスから展開する。このメソッドは、正常終了で戻る/異常時Exceptionを生成する
     *
     * @param destPath 展開先のパス
     * @param zipPath  Zip格納パス
     * @param fileNameChange trueの場合、エントリ名の先頭ディレクトリ名を取り除く
     * @throws ExtractException 展開中に異常があった場合に発生　
     */
    public static void unzip(String destPath, String zipPath, boolean fileNameChange)
            throws ExtractException {

        InputStream is = null;
        OutputStream out = null;
        // Parsed from the bundle key "filecopyBufSize". Each read in the copy loop takes at most
        // this many bytes.
        int buf_size = Integer.parseInt(bundle.getString("filecopyBufSize").trim());
        byte[] buffer = new byte[buf_size];

        int readlen = 0;
        File destDirectory = new File(destPath);
        // If a file already exists at destPath, mkdirs fails and extraction stops. A directory
        // made meanwhile by another extraction (the font downloads run side by side) is used.
        if (!(destDirectory.exists())
                || !(destDirectory.isDirectory())) {
            if (!destDirectory.mkdirs() && !destDirectory.isDirectory()) {
                throw new ExtractException("Cannot create destination dir");
            }
        }

        ZipFile zipFile = null;
        try {
            // A missing or unreadable archive is reported as ExtractException, wrapping the
            // IOException.
            zipFile = new ZipFile(zipPath);
        } catch (IOException e) {
            throw new ExtractException(e);
        }
        try {
        Enumeration<? extends ZipEntry> enume = zipFile.entries();
        while (enume.hasMoreElements()) {
            ZipEntry entry = enume.nextElement();
            String entryName = entry.getName();
            // Example: "book/img/a.png" becomes "/img/a.png", which File(destDirectory, ...) still
            // resolves to dest/img/a.png. Names with no '/' and names starting with '/' stay
            // unchanged.
            if(fileNameChange) {
                int idx = entryName.indexOf('/');
                if(idx > 0) {
                    entryName = entryName.substring(idx);
                }
            }
            File destFile = new File(destDirectory, entryName);

            try {
                // 悪意のあるzipエントリを確認
                if (!destFile.getCanonicalPath().startsWith(destDirectory.getCanonicalPath() + File.separator)) {
                    throw new ExtractException("Zip Path Traversal Vulnerability");
                }
            } catch (IOException e) {
                throw new ExtractException(e);
            }

            // For a directory entry, only a SecurityException from mkdirs becomes an
            // ExtractException.
            if (entry.isDirectory()) {
                try {
                    destFile.mkdirs();
                } catch (SecurityException e) {
                    throw new ExtractException(e);
                }
            } else {
                try {
                    // 親ディレクトリがない場合に作成
                    File parentFile = destFile.getParentFile();
                    // Parents are created for file entries because a zip can list files without
                    // separate directory entries. Failing to create one becomes an
                    // ExtractException through FileNotFoundException.
                    if (!(parentFile.exists()) || !(parentFile.isDirectory())) {
                        if (!parentFile.mkdirs()) {
                            throw new FileNotFoundException();
                        }
                    }
                    is = new BufferedInputStream(zipFile.getInputStream(entry));
                    out = new BufferedOutputStream(new FileOutputStream(destFile));

                    // read returns -1 at the end of the entry, so the "> 0" test ends the loop
                    // there.
                    while ((readlen = is.read(buffer, 0, buf_size)) > 0) {
                        out.write(buffer, 0, readlen);
                    }
                } catch (FileNotFoundException e) {
                    throw new ExtractException(e);
                } catch (IOException e) {
                    throw new ExtractException(e);
                } finally {
                    // The streams are closed after each entry. Closing out flushes its buffer, so
                    // a write error that appears at close also becomes an ExtractException.
                    try {
                        // ストリームクローズ
                        if (is != null) {
                            is.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        throw new ExtractException(e);
                    }
                }
            }
        }
        } finally {
            try {
                zipFile.close();
            } catch (IOException e) {
                // Close failure of the read-only archive is ignored.
            }
        }
    }
}
