package jp.co.welvimex.android.epubviewer.drm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import jp.welvimex.android.telbevo.epubengine.zip.BookZipEntry;
import jp.welvimex.android.telbevo.epubengine.zip.BookZipFile;
import jp.co.welvimex.android.epubviewer.libs.epubengine.epub.EpubSource;

import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;

/**
 * Reads an EPUB archive opened as a plain read-only file, with no DRM layer, behind the same
 * EpubSource methods as DrmDecoder. Unlike DrmDecoder it keeps no index: each call strips leading
 * slashes with DrmDecoder.trimFilename and looks the entry up through the inherited getEntry.
 */
public class DrmDecoderDummy extends BookZipFile implements EpubSource {
	private static final String LOG_TAG = "DrmDecoderDummy";

	public DrmDecoderDummy(File f) throws FileNotFoundException {
		super(new RandomAccessFile(f, "r"));
	}

	@Override
	public byte[] getFileContents(String filepath) {
		LogUtil.d(LOG_TAG, String.format("get zip file content %s", DrmDecoder.trimFilename(filepath)));
		byte[] result = null;
		InputStream ins = null;
		try {
			filepath = DrmDecoder.trimFilename(filepath);
			// For a missing entry this yields null, the read below throws NullPointerException,
			// and the catch turns that into a null result.
			ins = getInputStream(filepath);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[2048];
			int length = 0;
			while ((length = ins.read(buf)) != -1) {
				bos.write(buf, 0, length);
			}
			result = bos.toByteArray();
		} catch (Exception e) {
			LogUtil.dumpStackTrace(LOG_TAG, e);
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception e) {
					LogUtil.dumpStackTrace(LOG_TAG, e);
				}
			}
		}
		return result;
	}

	@Override
	public long getFileSize(String filepath) {
		LogUtil.d(LOG_TAG, String.format("get zip file size %s", DrmDecoder.trimFilename(filepath)));
		// Returns 0 for a missing entry, where DrmDecoder returns -1.
		long result = 0L;
		try {
			filepath = DrmDecoder.trimFilename(filepath);
			BookZipEntry entry = getEntry(filepath);
			if(entry != null) {
				result = entry.getSize();
			}
		} catch (Exception e) {
			LogUtil.dumpStackTrace(LOG_TAG, e);
		}
		return result;
	}

	@Override
	public InputStream getInputStream(String filepath) {
		InputStream result = null;
		try {
			filepath = DrmDecoder.trimFilename(filepath);
			BookZipEntry entry = getEntry(filepath);
			LogUtil.d(LOG_TAG, String.format("get zip file inputstream %s entry=" + entry, filepath));
			if (entry != null)
				result = getInputStream(entry);
		} catch (Exception e) {
			LogUtil.dumpStackTrace(LOG_TAG, e);
		}
		return result;
	}

	@Override
	public boolean hasFile(String filepath) {
		filepath = DrmDecoder.trimFilename(filepath);
		return getEntry(filepath) != null;
	}

}
