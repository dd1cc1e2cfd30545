/*
 * Shows a viewer settings screen with two tabs, bookmarks and marker memos, for one title and
 * volume passed as arguments, and hands the user's choice back to the host ViewerBookmarkActivity
 * as an activity result. onCreateView loads both lists from BookmarkStore, builds both list
 * layouts in one frame, and registers two sync listeners with ViewerManager before replaying the
 * current sync status. A single handler, given to both list adapters and exposed by getHandler,
 * dispatches numbered messages that reload lists, toggle footers or end the screen.
 * finishWithResult picks a result code from the message code and three static flags that outlive
 * any one instance, then clears the listeners, may broadcast a bookmark refresh and finishes the
 * activity.
 */
package jp.telbevo.reader.viewer.config.bookmark;

import app.bookmark.BookmarkListAdapter;
import app.bookmark.MarkerMemoListAdapter;

import app.dialog.ErrorDialog;

import app.model.PurchaseItem;
import app.model.SyncRecord;

import app.shelf.BookmarkStore;

import app.util.LogUtil2;
import app.util.PermissionHelper;
import app.util.ViewerDataUtil;

import app.marker.ViewerManager;

import app.exception.BookmarkException;

import app.analytics.AnalyticsTracker;

import app.model.ViewerState;

import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * ビューア設定画面のしおり／マーカーメモ画面のフラグメントクラス.<br/>
 *
 */
public class ViewerBookmarkFragment extends Fragment {
    /**
     * デバッグログ用タグ.
     */
    private static final String TAG = "ViewerBookmarkFragment";

    /**
     * コンテキスト.
     */
    private Activity activity = null;
    
    /**
     * しおり／マーカー編集時の上書き判定フラグ.
     */
    private static boolean bookmarkChanged = false;

    /**
     * しおり保存時の上書き判定フラグ.
     */
    private static boolean bookmarkSaved = false;

    /**
     * マーカーメモ有効／無効フラグの変更判定フラグ.
     */
    private static boolean editMarker = false;

    /**
     * 表示中のタブ.
     */
    private TabType currentTab = TabType.TAB_BOOKMARK;

    /**
     * タイトルID.
     */
    private String titleId = "";

    /**
     * 巻番号.
     */
    private String volNo = "";

    /**
     * しおりタブ.
     */
    private TextView bookmarkTab = null;

    /**
     * マーカーメモタブ.
     */
    private TextView markerTab = null;

    /**
     * しおりリスト表示エリア.
     */
    private FrameLayout bookmarkContainer = null;

    /**
     * マーカーメモリスト表示エリア.
     */
    private FrameLayout markerContainer = null;

    /**
     * しおりフッターボタン.
     */
    private LinearLayout bookmarkFooter = null;

    /**
     * マーカーメモフッターボタン.
     */
    private LinearLayout markerFooter = null;

    /**
     * しおりリスト.
     */
    private ArrayList bookmarkList = null;

    /**
     * マーカーメモリスト.
     */
    private ArrayList markerList = null;

    /**
     * しおり同期設定リスナー.
     */
    private ViewerSyncBookmarkListener bookmarkSyncListener = null;

    /**
     * マーカーメモ同期設定リスナー.
     */
    private ViewerSyncMarkerListener markerSyncListener = null;
    
    /**
     * 選択しおりコンテンツ.
     */
    SyncRecord bookmarkContent = null;

    /**
     * 選択マーカーコンテンツ.
     */
    PurchaseItem markerContent = null;

    /**
     * しおり／マーカーメモのコンテンツ表示ハンドラー.
     */
    private Handler handler = new Handler() {
        // Runs on the Looper of the thread that constructed the fragment, since the Handler is
        // built with no explicit Looper. Codes 1001 and 1011 store the picked item and finish,
        // 1002 and 1012 reload one list, and 1003, 1013 and 1021 read a Boolean from msg.obj and,
        // when it is false, hide the footers and rebuild.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil2.logTagged(TAG, "##### [しおりマーカー] ##### mDisplayContentsHandler enter.");
            switch (msg.what) {
            case 1001:
            	// しおり選択時
            	bookmarkContent = (SyncRecord)msg.obj;
            	finishWithResult(1001);
        		break;
            case 1002:
            	// しおりのコンテンツを再表示する
            	reloadContentsView(1);
            	break;
            case 1003:
        		// msg.obj must be a Boolean here; true shows the bookmark footer and hides its ad
        		// area, false does the reverse and then rebuilds the view from a freshly loaded
        		// bookmark list.
        		if ((Boolean)msg.obj){
        			setBookmarkFooterVisible(true);
        		}else{
        			setBookmarkFooterVisible(false);
        			reloadContentsView(1);
        		}
        		break;
            case 1011:
            	// マーカーメモ選択時
            	markerContent = (PurchaseItem)msg.obj;
            	finishWithResult(1011);
        		break;
            case 1012:
            	// マーカーメモのコンテンツを再表示する
            	reloadContentsView(2);
            	break;
            case 1013:
            	// マーカーメモフッターの表示を切り替える
        		if ((Boolean)msg.obj){
        			setMarkerFooterVisible(true);
        		}else{
        			setMarkerFooterVisible(false);
        			reloadContentsView(2);
        		}
        		break;
            case 1021:
            	// すべての画面を更新する
            	if ((Boolean)msg.obj){
        			setBookmarkFooterVisible(true);
        			setMarkerFooterVisible(true);
        		}else{
        			setBookmarkFooterVisible(false);
        			setMarkerFooterVisible(false);
        			// List type 0 reloads both lists before the single rebuild, so one message
        			// refreshes both tabs.
        			reloadContentsView(0);
        		}
            	break;
            case 1031:
            	// しおり、マーカーメモのどちらも選択せず画面を終了する
            	bookmarkContent = null;
            	markerContent = null;
            	finishWithResult(1031);
            	break;
            default:
                break;
            }
        }
    };
    
    /**
     * The constant names, through toString, are also the strings that newInstance's tabTitle must
     * match for onCreate to pick the initial tab.
     */
    public enum TabType{
		TAB_BOOKMARK,
		TAB_MARKERMEMO;
	}

    /**
     * タブのClickListener.<br/>
     *
     */
    public class TabClickListener implements View.OnClickListener {

        /**
         * タブをクリックしたときの処理.
         * @param view
         */
        @Override
        public void onClick(View view) {
        	// createContentsView sets each tab view's tag to its TabType, so this cast holds for
        	// both tabs.
        	TabType tabType = (TabType)view.getTag();
        	selectTab(ViewerBookmarkFragment.this, tabType);
        }
    }
    
    /**
     * コンテンツ部分を作成します.
     */
    private void createContentsView(View view) {
        // Runs from onCreateView and again on every reloadContentsView, so each rebuild makes new
        // adapters over the current list objects and new click listeners.
        LogUtil2.logTagged(TAG, "##### [しおりマーカー] ##### createContentsView.");
        //ヘッダータブ部分のView取得
        bookmarkTab = (TextView)view.findViewById(R.id.viewer_bookmark_tab);
        bookmarkTab.setTag(TabType.TAB_BOOKMARK);
        bookmarkTab.setOnClickListener(new TabClickListener());
        markerTab = (TextView)view.findViewById(R.id.viewer_markermemo_tab);
        markerTab.setTag(TabType.TAB_MARKERMEMO);
        markerTab.setOnClickListener(new TabClickListener());
        //fragment表示エリアのView取得
        FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.viewer_config_contents_frame);
        frameLayout.removeAllViews();

        // Each call replaces the frame's pair of list layouts with a fresh one and repoints the
        // container and footer fields to the new pair.
        FrameLayout innerFrameLayout = (FrameLayout)activity.getLayoutInflater().inflate(R.layout.layout_viewer_bookmark_list, null);
        ListView listView = innerFrameLayout.findViewById(R.id.viewer_bookmark_list);
        // The adapter keeps the list reference held right now; the load methods assign a new list
        // to the field, so showing reloaded data needs this rebuild.
        listView.setAdapter(new BookmarkListAdapter(activity, bookmarkList, handler, true));
        Button btnAddBookmark = innerFrameLayout.findViewById(R.id.btn_add_bookmark);
        btnAddBookmark.setOnClickListener(new View.OnClickListener() {
            // Held per listener so taps are ignored while the limit dialog is showing; a rebuild
            // installs a new listener whose dialog starts as null.
            private ErrorDialog dialog;

            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()){
                    LogUtil2.logTagged(TAG, "### dialog is already showing.");
                    return;
                }
                // addBookmark returns null after an insert, so the next tap goes through; the
                // analytics event is sent on every tap past the guard, including taps that hit the
                // limit.
                dialog = onAddBookmarkClick(ViewerBookmarkFragment.this);
                AnalyticsTracker.getInstance().trackEvent("set_bookmark");
            }
        });
        bookmarkFooter = (LinearLayout)innerFrameLayout.findViewById(R.id.viewer_bookmark_footer);
        frameLayout.addView(innerFrameLayout);
        bookmarkContainer = innerFrameLayout;

        FrameLayout innerFrameLayout2 = (FrameLayout)activity.getLayoutInflater().inflate(R.layout.layout_viewer_markermemo_list, null);
        ListView listView2 = innerFrameLayout2.findViewById(R.id.viewer_marker_list);
        listView2.setAdapter(new MarkerMemoListAdapter(activity, markerList, handler, true));
        markerFooter = (LinearLayout)innerFrameLayout2.findViewById(R.id.viewer_marker_footer);
        frameLayout.addView(innerFrameLayout2);
        markerContainer = innerFrameLayout2;

        // Reapplies the tab stored in currentTab, so after a rebuild the same tab stays selected
        // and only its container is visible.
        switchTab(currentTab);
    }
    
    /**
     * 同期設定リスナーを生成します.
     */
    private void createSyncListeners() {
        LogUtil2.logTagged(TAG, "##### [しおりマーカー] ##### createSyncListeners.");
        // Listeners are created once per fragment and reused when this runs again.
        if(bookmarkSyncListener == null){
        	bookmarkSyncListener = new ViewerSyncBookmarkListener(activity);
        }
        if(markerSyncListener == null){
        	markerSyncListener = new ViewerSyncMarkerListener(activity);
        }
        // The same flag array is passed to clearListeners in finishWithResult before the activity
        // finishes.
        boolean[] isPlayer = {true, true, false};
        ViewerManager.getInstance().applyListenerObject(bookmarkSyncListener, isPlayer);
        ViewerManager.getInstance().applyListenerObject(markerSyncListener, isPlayer);
        // Runs after registration, and in onCreateView after createContentsView, so the footer
        // fields already point at the new views when the status asks for footers.
        applySyncStatus();
    }
    
    /**
     * しおり、マーカーリストを取得します.<br/>
     * 
     * @param titleID タイトルID
     * @param volNo 巻番号
     * @return true:成功/false:失敗
     */
    private boolean loadLists(String titleID, String volNo){
    	// Both loads run even if the first fails, so both list fields are non-null afterwards; the
    	// result is false if either load returned false.
    	boolean result1 = loadBookmarkList(titleID, volNo);
    	boolean result2 = loadMarkerList(titleID, volNo);
    	return (result1 && result2);
    }
    
    /**
     * しおりリストを取得します.<br/>
     * 
     * @param titleID タイトルID
     * @param volNo 巻番号
     * @return true:成功/false:失敗
     */
    private boolean loadBookmarkList(String titleID, String volNo){
        boolean result = true;
    	try {
            // Requires the host to be ViewerBookmarkActivity; any other activity throws
            // ClassCastException here.
            ViewerBookmarkActivity vba = (ViewerBookmarkActivity)activity;
			bookmarkList = BookmarkStore.getInstance().getShelfBookmarks(titleID, volNo, vba.getViewerContents());
			if(bookmarkList == null){
				bookmarkList = new ArrayList();
				result = false;
			}
		} catch (BookmarkException e) {
			LogUtil2.logExceptionDetail(e);
			// A null list after the exception is replaced by an empty one and reported as failure;
			// a list still held from an earlier load is kept and the result stays true.
			if(bookmarkList == null){
				bookmarkList = new ArrayList();
				result = false;
			}
		} finally{
			// Ensures a non-null list on every exit path, including when an unchecked exception
			// propagates, before any adapter reads it.
			if(bookmarkList == null){
				bookmarkList = new ArrayList();
			}
		}
    	return result;
    }
    /**
     * マーカーメモリストを取得します.<br/>
     * 
     * @param titleID タイトルID
     * @param volNo 巻番号
     * @return true:成功/false:失敗
     */
    private boolean loadMarkerList(String titleID, String volNo){
        boolean result = true;
    	try{
			// Handles null results and BookmarkException the same way loadBookmarkList does.
			markerList = BookmarkStore.getInstance().getMarkers(titleID, volNo, false);
			if(markerList == null){
				markerList = new ArrayList();
				result = false;
			}
		} catch (BookmarkException e) {
			LogUtil2.logExceptionDetail(e);
			if(markerList == null){
				markerList = new ArrayList();
				result = false;
			}
		} finally{
			if(markerList == null){
				markerList = new ArrayList();
			}
		}
    	return result;
    }
    
    /**
     * しおり保存時の上書き判定フラグ状態を取得します.<br/>
     * 
     * @return true:上書きしておりが保存された場合、false:それ以外
     */
    public static boolean isBookmarkSaved(){
    	// The field is private and is only ever set to true, in addBookmark, and being static it
    	// stays true for later instances of this fragment in the same process.
    	return bookmarkSaved;
    }
    
    /**
     * しおり／マーカー編集時の上書き判定フラグ状態を取得します.<br/>
     * 
     * @return true:上書きしおり／マーカーが編集された場合、false:それ以外
     */
    public static boolean isBookmarkChanged(){
    	// Set by addBookmark and also by the public setBookmarkChanged, so code outside this class
    	// can mark a change too.
    	return bookmarkChanged;
    }

    /**
     * マーカーメモ有効／無効フラグの変更判定フラグ状態を取得します.<br/>
     *
     * @return true:マーカーメモ有効／無効フラグが変更された場合、false:それ以外
     */
    public static boolean isEditMarker(){
        return editMarker;
    }

    /**
     * 新しいインスタンスを生成します.
     * @param titleId タイトルID
     * @param volNo 巻番号
     * @param tabTitle 初期表示タブ
     * @return ビューア設定／しおり／マーカーメモのフラグメント
     */
    public static ViewerBookmarkFragment newInstance(String titleId, String volNo, String tabTitle) {
    	// The keys must match those read in onCreate; fragment arguments are restored when the
    	// system recreates the fragment, unlike constructor fields.
    	ViewerBookmarkFragment bf = new ViewerBookmarkFragment();
    	Bundle bundle = new Bundle();
    	bundle.putString("bookmark_title_id", titleId);
    	bundle.putString("bookmark_vol_no", volNo);
    	bundle.putString("bookmark_init_tab", tabTitle);
    	bf.setArguments(bundle);
    	return bf;
    }

    /**
     * ActivityMain側に選択したしおり／マーカーメモコンテンツ情報をIntentに設定する
     * @param resultCode リザルトコード 
     */
    private void putResult(int resultCode){
		// The edit_marker extra is added only when true, so otherwise a receiver finds it absent
		// rather than false.
		boolean isEditted = isEditMarker();
    	Intent intent = new Intent();
		if (isEditted) {
			intent.putExtra("edit_marker", isEditted);
		}
    	// Either selection may be null, for example after message 1031 or when only the other kind
    	// was picked.
    	intent.putExtra("config_bookmark", bookmarkContent);
    	intent.putExtra("config_marker", markerContent);
    	activity.setResult(resultCode, intent);
    }

    /**
     * しおりが編集された場合の判定フラグを設定します。
     * @param state true:編集あり/false:編集なし
     */
    public static void setBookmarkChanged(boolean state){
    	bookmarkChanged = state;
    }

    /**
     * マーカーメモ有効／無効フラグの変更判定フラグを設定します。
     * @param state true:変更あり/false:変更なし
     */
    public static void setEditMarker(boolean state){
    	editMarker = state;
    }
    
    /**
     * 「しおりを追加」ボタン押下時の処理.
     */
    static ErrorDialog onAddBookmarkClick(ViewerBookmarkFragment fragment) {
    	return fragment.addBookmark();
    }

    /**
     * 「しおり」「マーカーメモ」のタブ切り替え.
     */
    static void selectTab(ViewerBookmarkFragment fragment, TabType tabType) {
    	fragment.switchTab(tabType);
    }
    
    /**
     * しおりを新規追加します.
     * @return しおり数が上限の場合はエラーダイアログ、それ以外はnull
     */
    private ErrorDialog addBookmark(){
		ErrorDialog dialog;
		// Adds only while fewer than 20 bookmarks are loaded: with 19 the insert runs and the list
		// reloads, with 20 nothing is stored and the limit dialog is returned. The count comes
		// from the list last loaded, not a fresh query.
		if (bookmarkList.size() < 20){
			// The new bookmark's data comes from the host activity, so the fragment must be
			// attached to ViewerBookmarkActivity.
			SyncRecord content = ((ViewerBookmarkActivity)activity).getBookmarkConfig();
			LogUtil2.logTagged(TAG, "## contentsID:" + content.getPrimaryText() + " bookmarkName:" + content.getSecondaryText() + 
					" ratio:" + content.getRating() + " offset:" + content.getTimestamp() + " pageNo:" + content.getKind() + 
					" textHead:" + content.getLabel());
	        try {
	        	// An insert failure is only logged. The reload below still runs, but the flags are set only on success.
	        	BookmarkStore.getInstance().insertBookmark(content);
	        	bookmarkChanged =  true;
	        	bookmarkSaved = true;
	        } catch (BookmarkException e) {
	        	LogUtil2.logExceptionDetail(e);
	        }
			// Rebuilds the bookmark list and views whether or not the insert succeeded.
			reloadContentsView(1);
			dialog = null;
		} else {
	        //しおりの数が制限以上の場合はエラーダイアログを表示する
			dialog = new ErrorDialog(
					activity,
					R.string.error_dialog_title,
					R.string.bookmark_count_error,
					R.string.close,
					null);
		}
		return dialog;
    }
    
    /**
     * タブを選択状態に切り替えます.<br/>
     * タブをクリックした時に呼ばれる.
     * @param tabType
     */
    private void switchTab(TabType tabType){
    	// Stored first so a later createContentsView restores this tab; the host activity is also
    	// told which tab is shown.
    	currentTab = tabType;
        ((ViewerBookmarkActivity)activity).setTab(tabType);
    	// タブの種類、選択情報によって表示形式を変更する
    	if (currentTab == TabType.TAB_BOOKMARK) {
			bookmarkTab.setSelected(true);
			markerTab.setSelected(false);
	        bookmarkContainer.setVisibility(View.VISIBLE);
	        markerContainer.setVisibility(View.GONE);
    	} else if (currentTab == TabType.TAB_MARKERMEMO) {
			bookmarkTab.setSelected(false);
			markerTab.setSelected(true);
	        bookmarkContainer.setVisibility(View.GONE);
	        markerContainer.setVisibility(View.VISIBLE);
    	}

        // Skipped while the fragment is not resumed, so the switchTab call that createContentsView
        // makes during onCreateView is not tracked.
        if (isResumed()) {
            ((ViewerBookmarkActivity)activity).trackCurrentTab();
        }
    }
    
    /**
     * 同期状態を設定します.
     */
    private void applySyncStatus(){
    	// Element 0 of each array covers bookmark sync and element 1 covers marker-memo sync, as
    	// the comments below mark.
    	int[] status_index = ViewerManager.getInstance().getIndices();
    	int[] status = ViewerManager.getInstance().getPageCounts();
    	// しおり同期中のステータスをセット
    	if(status[0] == 0){
			// With status[0] equal to 0, index values 1, 3 and 2 are passed on as controls 0, 1
			// and 2; any other index sends nothing, but suspendPlayback still runs.
			if(status_index[0] == 1){
				if(bookmarkSyncListener != null){
					bookmarkSyncListener.receiveCompleteBookmark(0);
				}
			}else if(status_index[0] == 3){
				if(bookmarkSyncListener != null){
					bookmarkSyncListener.receiveCompleteBookmark(1);
				}
			}else if(status_index[0] == 2){
				if(bookmarkSyncListener != null){
					bookmarkSyncListener.receiveCompleteBookmark(2);
				}
			}
    		ViewerManager.getInstance().suspendPlayback(new boolean[] { true, false });
    	} else if (status[0] == 3 ||
    			status[0] == 1) {
    		setBookmarkFooterVisible(true);
    	} else if (status[0] == 2) {
    		// しおり同期ダイアログを表示する
    		if (status[1] == 2) {
    			// If the marker status is also 2, dialog 22 starts with getLargerVersion,
    			// otherwise dialog 11 with the bookmark source name. The marker branch below skips
    			// its own dialog whenever status[0] is 2, so this method starts at most one sync
    			// dialog.
    			ViewerBookmarkActivity.startSyncDialogThread(22, null, ViewerManager.getInstance().getLargerVersion());
    		} else {
    			ViewerBookmarkActivity.startSyncDialogThread(11, null, ViewerManager.getInstance().getSourceName(true));
    		}
    	}

    	// マーカーメモ同期中のステータスをセット
    	if(status[1] == 0){
			// Same mapping as the bookmark side, with index values 5, 7 and 6 giving controls 0, 1
			// and 2.
			if(status_index[1] == 5){
				if(markerSyncListener != null){
					markerSyncListener.receiveCompleteMarker(0);
				}
			}else if(status_index[1] == 7){
				if(markerSyncListener != null){
					markerSyncListener.receiveCompleteMarker(1);
				}
			}else if(status_index[1] == 6){
				if(markerSyncListener != null){
					markerSyncListener.receiveCompleteMarker(2);
				}
			}
    		ViewerManager.getInstance().suspendPlayback(new boolean[] { false, true });
    	} else if (status[1] == 3 ||
				status[1] == 1) {
			setMarkerFooterVisible(true);
    	} else if (status[1] == 2 && status[0] != 2) {
    		// マーカーメモ同期ダイアログを表示する
    		ViewerBookmarkActivity.startSyncDialogThread(21, null, ViewerManager.getInstance().getSourceName(false));
    	}
    }
    
    /**
     * ハンドラを取得します.
     * @return コンテンツ表示ハンドラー
     */
    public Handler getHandler() {
    	return handler;
    }

    /**
     * コンテンツエリアの表示を再表示します.
     */
    public void reloadContentsView(int listtype){
        LogUtil2.logTagged(TAG, "##### [しおりマーカー] ##### reloadContentsView.");
    	// getView is null before onCreateView returns and after the view is destroyed; then
    	// nothing is loaded or rebuilt.
    	View view = getView();
    	if (view != null){
			// リストの更新
	    	if(listtype == 0){
	    		loadLists(titleId, volNo);
	    	}else{
	    		// A listtype other than 0, 1 or 2 loads nothing but still rebuilds the view from
	    		// the current lists.
	    		if(1 == listtype){
	    			loadBookmarkList(titleId, volNo);
	    		}else if(2 == listtype){
	    			loadMarkerList(titleId, volNo);
	    		}
	    	}
	    	// Rebuilding is needed so new adapters pick up the list objects the loads just
	    	// assigned.
	    	createContentsView(view);
    	}
    }
    
    /**
     * しおりフッターボタンの表示／非表示を切り替えます.
     */
    public void setBookmarkFooterVisible(boolean isVisible){
        // The footer and the ad container are shown one at a time: whenever one is visible the
        // other is gone. The null checks let a handler message arrive before createContentsView
        // has set the fields.
        if (isVisible){
        	if (bookmarkFooter != null){
        		bookmarkFooter.setVisibility(View.VISIBLE);
        	}
        	if (bookmarkContainer != null){
        		// Assumes the bookmark list layout contains bookmark_ad_container; a layout
        		// without it makes findViewById return null and this line throw.
        		bookmarkContainer.findViewById(R.id.bookmark_ad_container).setVisibility(View.GONE);
        	}
        } else {
        	if (bookmarkFooter != null){
        		bookmarkFooter.setVisibility(View.GONE);
        	}
        	if (bookmarkContainer != null){
        		bookmarkContainer.findViewById(R.id.bookmark_ad_container).setVisibility(View.VISIBLE);
        	}
        }
    }

    /**
     * マーカーメモフッターボタンの表示／非表示を切り替えます.
     */
    public void setMarkerFooterVisible(boolean isVisible){
        // Works like setBookmarkFooterVisible, on the marker footer and marker_ad_container.
        if (isVisible){
        	if (markerFooter != null){
        		markerFooter.setVisibility(View.VISIBLE);
        	}
        	if (markerContainer != null){
        		markerContainer.findViewById(R.id.marker_ad_container).setVisibility(View.GONE);
        	}
        } else {
        	if (markerFooter != null){
        		markerFooter.setVisibility(View.GONE);
        	}
        	if (markerContainer != null){
        		markerContainer.findViewById(R.id.marker_ad_container).setVisibility(View.VISIBLE);
        	}
        }
    }

    /**
     * 選択結果に応じた結果コードを設定してActivityを終了します.
     */
    public void finishWithResult(int resultCode){
        // All three flags are read once, up front, and serve both the result code and the
        // broadcast check below.
        boolean isBookmarkSaved = isBookmarkSaved();
        boolean isBookmarChanged = isBookmarkChanged();
        boolean isEditMarker = isEditMarker();
        ViewerManager.getInstance().clearListeners(new boolean[] { true, true, false });
        // Example: bookmark picked (1001) after addBookmark set both flags gives RESULT_SYNC;
        // after only setBookmarkChanged(true) it gives RESULT_SYNC_DELETE_BOOKMARK; with no change
        // it gives RESULT_BOOKMARK_MOVE. The default branch, which includes 1031, differs only in
        // returning RESULT_BACKBUTTON_CANCEL when unchanged.
        switch (resultCode) {
        case 1001:
            // しおり選択時の処理
            if (isBookmarChanged) {
                if (isBookmarkSaved) {
                    putResult(ViewerBaseActivity.RESULT_SYNC);
                } else {
                    putResult(ViewerBaseActivity.RESULT_SYNC_DELETE_BOOKMARK);
                }
            } else {
                putResult(ViewerBaseActivity.RESULT_BOOKMARK_MOVE);
            }
            break;
        case 1011:
            // マーカーメモ選択時の処理
            if (isBookmarChanged) {
                // Marker selection ignores bookmarkSaved; only the change flag chooses between the
                // two codes.
                putResult(ViewerBaseActivity.RESULT_MAKERMEMO_MOVE_BOOKMARKSYNC);
            } else {
                putResult(ViewerBaseActivity.RESULT_MARKER_MOVE);
            }
            break;
        default:
            if (isBookmarChanged) {
                if (isBookmarkSaved) {
                    putResult(ViewerBaseActivity.RESULT_SYNC);
                } else {
                    putResult(ViewerBaseActivity.RESULT_SYNC_DELETE_BOOKMARK);
                }
            } else {
                putResult(ViewerBaseActivity.RESULT_BACKBUTTON_CANCEL);
            }
            break;
        }
        // Any single set flag triggers the broadcast, including the marker-edit flag alone.
        if(isBookmarChanged || isBookmarkSaved || isEditMarker){
	        ViewerDataUtil.sendBookmarkRefreshBroadcast(activity);
        }
        ViewerState.bookmarkViewerMode = false;
    	activity.finish();
    }
    

    /**
     * フラグメント開始処理.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity fragmentActivity = getActivity();
        activity = fragmentActivity;

        // Without every permission this returns early, so titleId, volNo and currentTab keep their
        // field defaults, while onCreateView still runs and loads with them.
        if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissionState(fragmentActivity, PermissionHelper.getAllPermissions())){
            return;
        }

        Bundle bundle = getArguments();
        titleId = bundle.getString("bookmark_title_id");
        volNo = bundle.getString("bookmark_vol_no");
        String initTab = bundle.getString("bookmark_init_tab");
        // Matched by enum name; a null or any other string keeps the default TAB_BOOKMARK.
        if (TabType.TAB_BOOKMARK.toString().equals(initTab)) {
        	currentTab = TabType.TAB_BOOKMARK;
        } else if (TabType.TAB_MARKERMEMO.toString().equals(initTab)) {
        	currentTab = TabType.TAB_MARKERMEMO;
        }
    }
    
    /**
     * フラグメント生成処理.
     * @param inflater
     * @param container
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
    	LogUtil2.logTagged(TAG, "##### [しおりマーカー] ##### onCreateView.");

        // Inflated with a null parent, so the root is not attached to container here.
        View view = inflater.inflate(R.layout.fragment_viewer_bookmark, null);
        
		// Lists load before createContentsView because the adapters are built from the list
		// fields; the sync listeners come after so applySyncStatus can change footers on the new
		// views.
		loadLists(titleId, volNo);

    	createContentsView(view);
        createSyncListeners();
        return view;
    }
}
