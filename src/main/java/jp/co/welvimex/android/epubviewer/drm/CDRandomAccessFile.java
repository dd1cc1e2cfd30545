/*
 * Adapts the DRM file reader to the position call that DrmDecoder uses: the current position is
 * read through getFilePointer and answered from the parent's tell().
 */
package jp.co.welvimex.android.epubviewer.drm;

import android.app.Activity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import jp.telbevo.reader.control.helper.DrmRandomAccessFile;

/**
 * DrmRandomAccessFileのインターフェースを合わせるラッパー
 *
 */
 class CDRandomAccessFile extends DrmRandomAccessFile {
	public CDRandomAccessFile(File file, Activity context, String isbn, String firstName, String lastName)
			throws FileNotFoundException {
		super(file, context, isbn, firstName, lastName);
	}
	
	/**
	 * 現在のシーク位置を取得する
	 * @return 現在のシーク位置
	 */
	@Override
	public long getFilePointer() {
		return super.tell();
	}
	
 @Override
 public int read() throws IOException {
	 // Delegates to the parent's single-byte read unchanged.
	 return super.read();
 }
}
