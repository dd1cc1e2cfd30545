/*
 * Shows a book's details screen: an optional icon plus title, author and publisher lines, filled
 * from the launching Intent's extras. onCreate first requires every permission from
 * PermissionHelper and finishes otherwise. It then picks one of two sources. When a
 * "CurrentBookPath" extra is present, the texts come from a BookInfoReader fed the serialized
 * "viewerContents" extra; otherwise they are read directly from extras keyed by string resources.
 * Titles taken from the reader get a space inserted before their earliest qualifying opening
 * bracket.
 */
package jp.co.gartevex.ttt.phoenix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.PermissionHelper;

import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.co.gartevex.ttt.core7.BookInfoReader;

import app.shelf.CommonEnvironmentViewer;

/**
 * 書籍書誌情報表示画面クラス
 */
public class AboutBook extends Activity{
	/**
	 * Created only on the CurrentBookPath branch of onCreate; stays null when the texts come
	 * straight from the extras.
	 */
	private BookInfoReader bookInfoReader = null; // 書籍情報
	/** 作成時処理
	 * 
	 * @param savedInstanceState Bundle
	 * @return void
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Any state other than ALL_WITH_PERMISSION closes the screen before a layout is set,
			// so nothing below runs.
			if(PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissions(this, PermissionHelper.getRequiredPermissions())) {
				finish();
				return;
			}

			// Placed after the permission check, so an activity that finishes there is never
			// registered.
			CommonEnvironmentViewer.setCurrentActivity(this);

			// 表示指定文字列
			String title = null;
			String author = null;
			String publisher = null;

			// 書籍指定とりだし
			Bundle bundle = null;
			String filePath = null;
			ViewerContents contentsInfo = null;
			Intent i = getIntent();
			if(null != i) {
				bundle = i.getExtras();
				if (null != bundle) {
					filePath = bundle.getString("CurrentBookPath");
					contentsInfo = (ViewerContents)bundle.getSerializable("viewerContents");
					// The path string is used only as a switch; the book data comes from
					// contentsInfo, not from the file at this path.
					if (null != filePath) {
						bookInfoReader = new BookInfoReader();
						bookInfoReader.setBookInfo(contentsInfo);
						String tempTitle = new String(bookInfoReader.getData());
						int endIndex1 = -1;
						int endIndex2 = -1;
						int endIndex3 = -1;
						int endIndex4 = -1;
						int endIndex5 = -1;
						int endIndex6 = -1;
						int endIndex7 = -1;
						int endIndex8 = -1;
						int endIndex9 = -1;
						int endIndex10 = -1;
						int endIndex11 = -1;
						int endIndex12 = -1;
						int endIndex13 = -1;
						int endIndex14 = -1;
						int endIndex15 = -1;
						int[] endIndex = new int[15];
						int endIndexMin = -1;

						// indexOf gives only the first occurrence of each bracket, so a bracket
						// kind whose first occurrence is at index 0 is ignored even if it appears
						// again later.
						endIndex1 = tempTitle.indexOf('(');
						endIndex2 = tempTitle.indexOf('{');
						endIndex3 = tempTitle.indexOf('[');
						endIndex4 = tempTitle.indexOf('（');
						endIndex5 = tempTitle.indexOf('｛');
						endIndex6 = tempTitle.indexOf('［');
						endIndex7 = tempTitle.indexOf('「');
						endIndex8 = tempTitle.indexOf('『');
						endIndex9 = tempTitle.indexOf('〔');
						endIndex10 = tempTitle.indexOf('〈');
						endIndex11 = tempTitle.indexOf('《');
						endIndex12 = tempTitle.indexOf('【');
						endIndex13 = tempTitle.indexOf('＜');
						endIndex14 = tempTitle.indexOf('≪');
						endIndex15 = tempTitle.indexOf('<');


						// -1の値を省く
						endIndex[0] = endIndex1;
						endIndex[1] = endIndex2;
						endIndex[2] = endIndex3;
						endIndex[3] = endIndex4;
						endIndex[4] = endIndex5;
						endIndex[5] = endIndex6;
						endIndex[6] = endIndex7;
						endIndex[7] = endIndex8;
						endIndex[8] = endIndex9;
						endIndex[9] = endIndex10;
						endIndex[10] = endIndex11;
						endIndex[11] = endIndex12;
						endIndex[12] = endIndex13;
						endIndex[13] = endIndex14;
						endIndex[14] = endIndex15;

						// Keeps the smallest index that is neither -1 (absent) nor 0, so a leading
						// bracket such as a tag before the title is not split. Example: for
						// "【新装版】本(上)" the 【 at 0 is skipped and the ( at 6 wins.
						for(int i1=0;i1<15;i1++) {
							if(-1 != endIndex[i1] && 0 != endIndex[i1]) {
								if(-1 == endIndexMin) {
									endIndexMin = endIndex[i1];
								} else if (endIndexMin > endIndex[i1]) {
									endIndexMin = endIndex[i1];
								}
							}
						}
						// With endIndexMin 6 the example becomes "【新装版】本 (上)"; when no bracket
						// qualifies, the title is used unchanged.
						if(-1 != endIndexMin) {
							title = tempTitle.substring(0,endIndexMin)+" "+tempTitle.substring(endIndexMin, tempTitle.length());
						} else {
							title = tempTitle;
						}
						author = "著　者 ： " + bookInfoReader.getAuthor();
						publisher = "発行所 ： " + bookInfoReader.getPublisher();
					} else {
						// Without a book path, the title, author and publisher come from extras
						// whose keys are string resources; the labels are still prefixed to author
						// and publisher.
						title = bundle.getString(getString(R.string.vj_intent_dataneme_booktitle));
						author = "著　者 ： " + bundle.getString(getString(R.string.vj_intent_dataneme_bookauthor));
						publisher = "発行所 ： " + bundle.getString(getString(R.string.vj_intent_dataneme_bookpublisher));
					}
				}
			}

	        setContentView(R.layout.vj_bookabout);
	        ImageView ImageView01 = (ImageView)findViewById(R.id.vj_ImageView01);
	        // The icon path is read from the extras on both branches; without an Intent, extras or
	        // this extra, setImageBitmap is skipped.
	        String iconPath = (null != bundle) ? bundle.getString(getString(R.string.vj_intent_dataneme_iconpath)) : null;
	        if(null != iconPath) {
		        ImageView01.setImageBitmap(BitmapFactory.decodeFile(iconPath));
	        }

	        TextView TextViewTitle = (TextView)findViewById(R.id.vj_TextViewTitle);
	        TextViewTitle.setText(title);

	        TextView TextViewAuthor = (TextView)findViewById(R.id.vj_TextViewAuthor);
	        TextViewAuthor.setText(author);

	        TextView TextViewPublisher = (TextView)findViewById(R.id.vj_TextViewPublisher);
	        TextViewPublisher.setText(publisher);
		} catch(SecurityException se) {
			// A SecurityException anywhere above ends onCreate quietly, leaving the screen as far
			// as setup had reached.
			return;
		}
	}
	
	/** 開始時処理
	 * 
	 * @param 無し
	 * @return void
	 */
	@Override
	public void onStart() {
		super.onStart();
	}
}
