/*
 * Opens XMDF content in ViewerActivity. prepareMenu decrypts the content file through
 * DrmRandomAccessFile into a copy in the app's files directory and points the contents at that
 * copy. It returns true only when the copy was written. updateMenu, like EpubViewer, marks the
 * shelf volume as viewed before it starts the activity with the contents, the waiting list and a
 * status bar value. showMenu starts the activity with the contents only.
 */
package jp.telbevo.reader.viewer;

import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.model.DownloadEntry;
import app.util.LogUtil2;
import app.dravozo.ViewerMenuHook;

import app.exception.DatabaseException;
import app.exception.DrmException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.welrirel.android.xmdfBook.ViewerActivity;

public class XMDFViewer implements ViewerMenuHook{
	Intent i = null;
	/**
	 * Declared here, but prepareMenu reads through its own local stream.
	 */
	private jp.telbevo.reader.control.helper.DrmRandomAccessFile contentReader = null;
	private DownloadEntry book = null;

	public XMDFViewer() {
	}
	
	private void readBook2(ViewerContents viewerContents){
		String bookItemCode = viewerContents.getTitleCode();
		String volumeCode   = viewerContents.getVolumeCode();
		int    itemVersion  = viewerContents.getFileVersion();
		LogUtil2.logTagged("XMDFViewer","readBook() start");
		try {
			book = BookShelfDao.getInstance().loadVolume(bookItemCode,volumeCode,itemVersion,false);
		} catch (DatabaseException e) {
			LogUtil2.logTagged("XMDFViewer","readBook() ShelfManagerException");
			book = null;
		}
		LogUtil2.logTagged("XMDFViewer","readBook() end");
	}
	
	private void updateViewerFlag3(){

		LogUtil2.logTagged("XMDFViewer","updateViewerFlag() start");

		// Only a stored flag of 0 is rewritten, as 1; load failures leave book null, and then
		// nothing is saved.
		if(book != null && book.getViewerFlag() == 0){
			book.setViewerFlag(1);
			try {
				BookShelfDao.getInstance().saveTitleVolume(book);
			} catch (DatabaseException e) {
				LogUtil2.logTagged("XMDFViewer","updateViewerFlag() ShelfManagerException");
			}

			LogUtil2.logTagged("XMDFViewer","updateViewerFlag() Update DB.");
		}
		LogUtil2.logTagged("XMDFViewer","updateViewerFlag() end");
	}
	

	@Override
	public boolean prepareMenu(Context context, ViewerContents contents) throws DrmException {
		boolean	contentsNeedDecrypt	= false;
		try {
			// Each read takes at most 40 × 1024 = 40960 bytes.
			final int buffLen = 40*1024;
			byte[] buff = new byte[buffLen];

			File dir = context.getFilesDir();
			if (!dir.exists()) {
				dir.mkdirs();
			}

			String sExtName = "";
			//AEF形式はlvf、それ以外はzbf
			if ((contents.getContentType()!=ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) && (contents.getContentType()!=ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
				sExtName = ".zbf";
			} else {
				sExtName = ".lvf";
			}

			boolean copied;
			// If the files directory is not a writable directory, nothing is copied, filePath2
			// keeps its source path and the method returns false.
			if (dir.isDirectory() && dir.canWrite()) {
				copied = true;
				// Takes the text after the last '/', or the whole path if there is none, and trims
				// it before adding the extension.
				String sFileName = contents.getFilePath2().substring(contents.getFilePath2().lastIndexOf('/') + 1);
				sFileName = sFileName.trim()+sExtName;

				File desfile = new File(dir, sFileName);
				// An existing file with the same name is overwritten.
				FileOutputStream fos = new FileOutputStream(desfile);
				jp.telbevo.reader.control.helper.DrmRandomAccessFile srcfile = null;
				try {

				// The decrypting reader is built with the activity currently recorded in
				// CommonEnvironment.
				Activity act = CommonEnvironment.getCurrentActivity();

				srcfile = new jp.telbevo.reader.control.helper.DrmRandomAccessFile(contents.getFilePath2(),
																													 act,
																													 contents.getContentTitle(),
																													 contents.getContentKey(),
																													 contents.getBookId()
																													);

				//復号しながらアプリ領域へコピー
				long fileSize = srcfile.length();
				// Copies until the decrypted length is written. For 100000 bytes, two reads write
				// 40960 each; a third read of 18080 writes the rest and brings fileSize to 0. A
				// read longer than what remains is cut to fileSize, and -1 stops early.
				while (fileSize > 0) {
					int len = srcfile.read(buff, 0, buffLen);
					if (fileSize < len) {
						fos.write(buff, 0, (int) fileSize);
						break;
					} else if (len == -1) {

						break;
					} else {
						fos.write(buff, 0, len);
						fileSize -= len;
					}
				}
				} finally {
					// The nested finally closes the output stream even if closing the reader
					// throws.
					try {
						if (srcfile != null) {
							srcfile.close();
						}
					} finally {
						fos.close();
					}
				}

				// Later calls to showMenu or updateMenu hand the viewer this copy instead of the
				// source file.
				contents.setFilePath2(desfile.getAbsolutePath());
			} else {
				copied = false;
			}

			// Books not opened from the shelf or free reading have their copy files removed, keyed
			// by the inherited getFilePath rather than filePath2.
			if ((contents.getEntryPoint() != ViewerContents.EntryPoint.SHELF) && (contents.getEntryPoint() != ViewerContents.EntryPoint.FREE_READING)) {
				jp.telbevo.reader.control.helper.LocalFileManager.getInstance(context).deleteCopyFiles(context, contents.getFilePath());
			}
			// This is reached only if nothing threw. File errors are logged and leave false, while
			// a DrmException is logged and rethrown to the caller.
			contentsNeedDecrypt = copied;
		} catch (FileNotFoundException e) {
			LogUtil2.logExceptionDetail(e);
		} catch (IOException e) {
			LogUtil2.logExceptionDetail(e);
		} catch (DrmException e) {
			LogUtil2.logExceptionDetail(e);
			throw e;
		}
		
		return contentsNeedDecrypt;
	}

	@Override
	public void showMenu(Context context, ViewerContents contents) {	
		i = new Intent(context, ViewerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("viewerContents", contents);
        context.startActivity(i);
	}

	@Override
	public boolean isMenuEnabled(Context context, ViewerContents contents) {
		return true;
	}

	@Override
	public void updateMenu(Context context, ViewerContents contents, ArrayList waitContents) {
		readBook2(contents);
		updateViewerFlag3();

		i = new Intent(context, ViewerActivity.class);
		i.putExtra("viewerContents", contents);
		i.putExtra("waitContents", waitContents);
		try {
			// The environment model's count goes out as the "statusBar" extra; any exception is
			// only logged, and the extra is then left out.
			int type = CommonEnvironment.getEnvironmentModel().getCount();
			i.putExtra("statusBar", type);
		} catch (Exception e) {
			LogUtil2.logExceptionDetail(e);
		}
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The context has to be an Activity, because the next line casts it and turns off the
		// transition animation with overridePendingTransition(0, 0).
		context.startActivity(i);
		((Activity)context).overridePendingTransition(0,0);
	}

}
