/*
 * Starts an EPUB reading activity for a ViewerContents, picking the activity class from the
 * content type. updateMenu first loads the shelf volume record into the book field and, when its
 * viewer flag is 0, sets it to 1 and saves it. It then starts the activity with both the contents
 * and the waiting list. showMenu starts the activity with the contents only, and prepareMenu and
 * isMenuEnabled always return true.
 */
package jp.telbevo.reader.viewer;

import app.shelf.BookShelfDao;
import app.model.DownloadEntry;
import app.util.LogUtil2;
import app.dravozo.ViewerMenuHook;

import app.exception.DatabaseException;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import jp.co.welvimex.android.epubviewer.FxlEpubViewerActivity;
import jp.co.welvimex.android.epubviewer.OmfEpubViewerActivity;

public class EpubViewer implements ViewerMenuHook{
	Intent i = null;
	/**
	 * Filled by readBook3 and read by updateViewerFlag4, so readBook3 has to run first; it is null
	 * when the load throws.
	 */
	private DownloadEntry book = null;
	
	public EpubViewer() {
	}
	
	private void readBook3(ViewerContents viewerContents){
		String bookItemCode = viewerContents.getTitleCode();
		String volumeCode   = viewerContents.getVolumeCode();
		int    itemVersion  = viewerContents.getFileVersion();
		LogUtil2.logTagged("EpubViewer","readBook() start");
		try {
			// A DatabaseException leaves book null, so the following updateViewerFlag4 call skips
			// the save.
			book = BookShelfDao.getInstance().loadVolume(bookItemCode,volumeCode,itemVersion,false);
		} catch (DatabaseException e) {
			book = null;
			LogUtil2.logTagged("EpubViewer","readBook() ShelfManagerException");
		}
		LogUtil2.logTagged("EpubViewer","readBook() end");
	}

	private void updateViewerFlag4(){
		LogUtil2.logTagged("EpubViewer","updateViewerFlag() start");

		// Only a flag of 0 is changed: 0 becomes 1 and is saved, and any other value is left as it
		// is.
		if(book != null && book.getViewerFlag() == 0){
			book.setViewerFlag(1);
			try {
				BookShelfDao.getInstance().saveTitleVolume(book);
			} catch (DatabaseException e) {
				LogUtil2.logTagged("EpubViewer","updateViewerFlag() ShelfManagerException");
			}
			LogUtil2.logTagged("EpubViewer","updateViewerFlag() Update DB.");
		}
		LogUtil2.logTagged("EpubViewer","updateViewerFlag() end");
	}
	

	@Override
	public boolean prepareMenu(Context context, ViewerContents contents){
		return true;
	}

	@Override
	public void showMenu(Context context, ViewerContents contents) {
		ViewerContents.ContentType datatype = contents.getContentType();
		// EPUB_PAGE goes to the Omf activity; FXL and FXL_BW go to the Fxl activity, and so does
		// every other type through the else branch.
		if (datatype == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE){ //Omf
			i = new Intent(context, OmfEpubViewerActivity.class);
		}else if((datatype == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL) //FXL
				||(datatype == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL_BW)){
			i = new Intent(context, FxlEpubViewerActivity.class);
		}else{
			i = new Intent(context, FxlEpubViewerActivity.class);
		}
        // With REORDER_TO_FRONT, Android brings an already running instance of this activity in
        // the task to the front instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The contents travel as a Serializable extra under "viewerContents"; the started activity
        // has to read it back under the same key.
        i.putExtra("viewerContents", contents);
        context.startActivity(i);
	}

	@Override
	public boolean isMenuEnabled(Context context, ViewerContents contents) {
		return true;
	}

	@Override
	public void updateMenu(Context context, ViewerContents contents, ArrayList waitContents) {
		// These two calls must keep this order, because updateViewerFlag4 works on the book that
		// readBook3 loads.
		readBook3(contents);
		updateViewerFlag4();

		ViewerContents.ContentType datatype = contents.getContentType();
		if (datatype == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE){ //Omf
			i = new Intent(context, OmfEpubViewerActivity.class);
		}else if((datatype == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL) //FXL
				||(datatype == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL_BW)){
			i = new Intent(context, FxlEpubViewerActivity.class);
		}else{
			i = new Intent(context, FxlEpubViewerActivity.class);
		}
		i.putExtra("viewerContents", contents);
		// The waiting list goes along as the "waitContents" extra next to the contents.
		i.putExtra("waitContents", waitContents);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(i);
	}

}
