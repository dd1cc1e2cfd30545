/*
 * Serves entries of a DRM-protected EPUB archive through the EpubSource methods. The constructor
 * opens the file through CDRandomAccessFile, wraps it in one BookZipFile and indexes every entry
 * by name, so later lookups never walk the archive again. Each lookup first strips leading slashes
 * with trimFilename, then reads through mZipFile, which shares the single open file.
 */
package jp.co.welvimex.android.epubviewer.drm;

import app.exception.DrmException;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.LogUtil2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipException;

import jp.welvimex.android.telbevo.epubengine.zip.BookZipEntry;
import jp.welvimex.android.telbevo.epubengine.zip.BookZipFile;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.EpubSource;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.OtherContentsException;
import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;

/**
 * DRM付きのEPUBからファイル取得する
 *
 */
public class DrmDecoder implements EpubSource {
	private static final String LOG_TAG = "DrmDecoder";

	private BookZipFile mZipFile = null;

	/**
	 * Filled once in the constructor and keyed by entry name; a repeated name keeps the last entry
	 * seen. The contents, size and stream lookups use it, while hasFile asks mZipFile instead.
	 */
	private HashMap<String, BookZipEntry> mFileEntries = new HashMap<String, BookZipEntry>();
	
	private CDRandomAccessFile mRandomAccessFile;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param filepath EPUBファイルパス
	 * @param UUID UUID
	 * @param ISBN ISBN
	 * @param licenceID ライセンスID
	 */
	public DrmDecoder(Context context, String filepath, String UUID, String ISBN, String licenceID) {
		// 検査例外も宣言せずにそのまま呼び出し元へ投げる
		try {
			LogUtil.v(LOG_TAG, "DRMDRM "+"new drm decoder %s", filepath);
			
			try {
				// The Activity cast fails with ClassCastException for any other Context; the outer
				// catch then rethrows it with no file yet to close.
				mRandomAccessFile = new CDRandomAccessFile(new File(filepath), (Activity) context, UUID, ISBN, licenceID);
				BookZipFile zipfile = new BookZipFile(mRandomAccessFile);
				// posa keeps the position from before each step, so every log line shows where the
				// file stood before and after the enumeration reached that entry.
				long posa = 0;
				posa = mRandomAccessFile.getFilePointer();
				for(Enumeration<? extends BookZipEntry> en = zipfile.entries(); en.hasMoreElements();) {
					BookZipEntry entry = en.nextElement();
					LogUtil.v(LOG_TAG, "DRMDRM "+"found entry:%s, compressed_size=%d, size=%d, posA=%d, posB=%d",
							entry.getName(), entry.getCompressedSize(), entry.getSize(), posa, mRandomAccessFile.getFilePointer());
					mFileEntries.put(entry.getName(), entry);
					posa = mRandomAccessFile.getFilePointer();
				}
				// Assigned only after every entry is indexed, so finalize finds it null if
				// enumeration fails partway.
				mZipFile = zipfile;
				LogUtil.v(LOG_TAG, "DRMDRM "+"drm start complete %s", filepath);
			} catch (DrmException e) {
				// ZipException and FileNotFoundException are subclasses of IOException, so they
				// are caught before it to pass through unwrapped; any other IOException becomes an
				// OtherContentsException.
				throw e;
			} catch (ZipException e) {
				throw e;
			} catch (FileNotFoundException e) {
				throw e;
			} catch (IOException e) {
				throw new OtherContentsException("drm other error", e);
			}
		} catch (Throwable t) {
			// Any failure, wrapped or not, closes the opened file before the original throwable is
			// rethrown; a close error is only logged so it cannot replace the first one.
			if (mRandomAccessFile != null) {
				try {
					mRandomAccessFile.close();
				} catch (IOException e) {
					LogUtil2.logExceptionDetail(e);
				}
			}
			throw sneakyThrow(t);
		}
	}
	@SuppressWarnings("unused")
	private void debugDumpFile() {
		try {
			OutputStream os = new FileOutputStream("/sdcard/debug_dump.epub");
			byte[] buffer = new byte[0x100000];
			int read;
			while( (read = mRandomAccessFile.read(buffer)) > 0)
				os.write(buffer, 0, read);
			os.close();
		} catch (Exception e) {
			// nop
		} finally {
			try {
				mRandomAccessFile.seek(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Removes every leading slash so paths match the archive's entry names, e.g. "//OEBPS/a.xhtml"
	 * becomes "OEBPS/a.xhtml".
	 */
	public static String trimFilename(String filename) {
		while( filename.startsWith("/"))
			filename = filename.substring(1);
		return filename;
	}

	/**
	 * 終了
	 */
	public void destroy() {
		// Runs the same cleanup as finalize directly; the garbage collector may still call
		// finalize later, which closes mZipFile a second time.
		finalize();
	}

	/**
	 * 終了
	 */
	@Override
	public void finalize() {
		LogUtil.v(LOG_TAG, "DRMDecoder finalize");
		try {
			if (mZipFile != null) {
				mZipFile.close();
			}
		} catch (Exception e) {
			LogUtil.dumpStackTrace(LOG_TAG, e);
		}
	}

	/**
	 * ZIPファイルからコンテンツを取得
	 * 
	 * @param filePath
	 *            ファイルパス
	 * @return ファイルコンテンツ
	 */
	@Override
	public byte[] getFileContents(String filePath) {
		LogUtil.v(LOG_TAG, "GET FROM ZIP: %s", filePath);
		byte[] ret = null;
		// Returns null both for a path with no entry and when opening or reading the entry throws;
		// a partial read is dropped, since ret is set only after the loop ends.
		filePath = trimFilename(filePath);

		try {
			if (mFileEntries.containsKey(filePath)) {
				BookZipEntry fileEntry = mFileEntries.get(filePath);
				InputStream ins = mZipFile.getInputStream(fileEntry);
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int length = 0;
					while ((length = ins.read(buf)) != -1) {
						bos.write(buf, 0, length);
					}
					ret = bos.toByteArray();
				} finally {
					ins.close();
				}
			}
		} catch (Exception e) {
			LogUtil.dumpStackTrace(LOG_TAG, e);
		}

		return ret;
	}

	/**
	 * ZIPファイルからファイルサイズを取得
	 * 
	 * @param filePath
	 *            ファイルパス
	 * @return ファイルサイズ
	 */
	@Override
	public long getFileSize(String filePath) {
		// -1 marks a path with no entry.
		long ret = -1;
		filePath = trimFilename(filePath);

		try {
			if (mFileEntries.containsKey(filePath)) {
				BookZipEntry fileEntry = (BookZipEntry) mFileEntries.get(filePath);
				ret = fileEntry.getSize();
			}

		} catch (Exception e) {
			LogUtil.dumpStackTrace(LOG_TAG, e);
		}
		
		return ret;
	}

	/**
	 * ZIPファイルからコンテンツのストリームを取得
	 * 
	 * @param filePath
	 *            ファイルパス
	 * @return ファイルコンテンツ
	 */
	@Override
	public InputStream getInputStream(String filePath) {
		LogUtil.v(LOG_TAG, "GET FROM ZIP: %s", filePath);
		InputStream ins = null;
		filePath = trimFilename(filePath);

		try {
			if (mFileEntries.containsKey(filePath)) {
				BookZipEntry fileEntry = (BookZipEntry) mFileEntries.get(filePath);
				// The returned stream belongs to the caller, who must close it.
				ins = mZipFile.getInputStream(fileEntry);
			} else {
				// Stores the missing path as a crash report key, so later crash reports carry the
				// path that was not found.
				FirebaseCrashlytics.getInstance().setCustomKey("filename", filePath);
				ins = null;
			}

		} catch (Exception e) {
			LogUtil.dumpStackTrace(LOG_TAG, e);
			FirebaseCrashlytics.getInstance().setCustomKey("filename", filePath);
			FirebaseCrashlytics.getInstance().recordException(e);
			ins = null;
		}
		
		return ins;
	}

	/**
	 * ZIPファイルに指定したパスのファイルがあるか
	 * 
	 * @param filePath
	 *            ファイルパス
	 * @return true:存在 false:存在しない
	 */
	@Override
	public boolean hasFile(String filePath) {
		filePath = trimFilename(filePath);
		return mZipFile.getEntry(filePath) != null;
	}

	public void unloadDRMFile() {
		try {
			// Closes the file that mZipFile reads through; mZipFile itself is not closed here.
			this.mRandomAccessFile.close();
		} catch (IOException e) {
			LogUtil2.logExceptionDetail(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
