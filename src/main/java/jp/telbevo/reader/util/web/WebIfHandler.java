/*
 * Turns Android Message objects into calls on typed listener interfaces for web-view events such
 * as page start, finish and failure, sign-in data, purchase, Basic auth and offline actions. A
 * sender puts an event code in msg.what and its payload in msg.obj. handleMessage runs on the
 * thread of the Looper this handler is bound to and reads that payload. It then calls the one
 * listener registered for the code, or drops the event when that field is null. Each listener
 * lives in its own protected field, set by its setter, and initListener clears all of them
 * together.
 */
package jp.telbevo.reader.util.web;

import android.os.Handler;
import android.os.Message;
import android.webkit.HttpAuthHandler;

import app.util.LogUtil2;

/**
 * Holds at most one listener per event kind, so registering again replaces the previous one. Each
 * event code below pairs with the payload type that handleMessage casts msg.obj to.
 */
public class WebIfHandler extends Handler {

	// ログ用TAG
	private static final String LOG_TAG = "WebIF-Handler";

	// メッセージ管理用
	public static final int WEB_IF_READBOOK = 100;
	/**
	 * Payload is a String and is forwarded to OnReceivedUrl, while WEB_IF_READBOOK sends its
	 * String to OnReceivedSchema on the same listener.
	 */
	public static final int WEB_IF_URL = 101;
	public static final int WEB_IF_SETUID = 102;
	/**
	 * Payload is a String[] whose index 0 is the user id and index 1 is the password.
	 */
	public static final int WEB_IF_SETUID_MESSAGE = 103;
	public static final int WEB_IF_REGISTERPAGE = 104;
	public static final int WEB_IF_OPENBROWSER = 105;
	/**
	 * Payload is a String[] holding the URL at index 0 and a message at index 1.
	 */
	public static final int WEB_IF_PAGESTARTED = 106;
	/**
	 * Payload is a String[] holding the title at index 0 and the URL at index 1.
	 */
	public static final int WEB_IF_PAGEFINISHED = 107;
	/**
	 * Payload is a String[] of {error code as decimal text, description, failing URL}.
	 */
	public static final int WEB_IF_PAGEFAILED = 108;
	public static final int WEB_IF_PURCHASECOMPLETE = 109;
	/**
	 * Payload is a String[] of two values, passed in order to OnSetUserInfo.
	 */
	public static final int WEB_IF_SETUID_KEY = 110; //ユーザ情報登録
	/**
	 * Payload is an Object[] of {HttpAuthHandler, host, realm}, or null.
	 */
	public static final int WEB_IF_BASICAUTH_ENTRY = 115;
	public static final int WEB_IF_OFFLINE_REFRESH = 116;
	/**
	 * Payload is a String[] holding the URL at index 0 and the next URL at index 1.
	 */
	public static final int WEB_IF_OPENBROWSER_NEXT_URL = 117;
	public static final int WEB_IF_MEMBER_TEMP_COMPLETE = 118; //会員登録仮完了
	public static final int WEB_IF_MEMBER_COMPLETE = 119;

	/**
	 * Dispatched to OnRenderProcessGone, not to any page-finished callback.
	 */
	public static final int WEB_IF_RENDERING_FINISHED = 200;
	public static final int WEB_IF_EXCEPTION = 201;
	public static final int WEB_IF_AUTHENTICATION_ERROR_DELETE = 202;
	public static final int WEB_IF_OFFLINE_CLOSED_BINBVIEWER = 203;

	// コールバック
	protected OnSetUserIDListener mOnSetUserIDListener = null;
	// SetUserIDリスナーを登録するためのインタフェース
	public interface OnSetUserIDListener {
		// 通知を受け取るメソッドを定義
		void OnSetUserID(String strMessage);
		/**
		 * Receives the two-value WEB_IF_SETUID_MESSAGE payload, while the one-argument overload
		 * receives the plain String of WEB_IF_SETUID.
		 */
		void OnSetUserID(String strUserId, String strPassword);
		//ユーザ情報登録
		void OnSetUserInfo(String type, String dramaId);
	}
	// SetUserIDリスナーを登録する
	public void setOnSetUserIDListener(OnSetUserIDListener listener)
	{
		// Passing null unregisters the listener, and events of this kind are then dropped
		// silently.
		mOnSetUserIDListener = listener;
	}

	// コールバック
	protected OnNotifyRegisterPageListener mOnNotifyRegisterPageListener = null;

	// 新規および再登録画面表示を通知リスナーを登録するためのインタフェース
	public interface OnNotifyRegisterPageListener {
		// 通知を受け取るメソッドを定義
		void OnNotifyRegisterPage();
	}

	// リスナーを登録する
	public void setOnNotifyRegisterPageListener(OnNotifyRegisterPageListener listener)
	{
		mOnNotifyRegisterPageListener = listener;
	}

	// コールバック
	protected OnReceivedSchemaListener mOnReceivedSchemaListener = null;
	// SchemeUrlリスナーを登録するためのインタフェース
	public interface OnReceivedSchemaListener {
		// 通知を受け取るメソッドを定義
		void OnReceivedSchema(String strReceivedSchema);
		void OnReceivedUrl(String strReceivedUrl);
	}
	// SchemeUrlリスナーを登録する
	public void setOnReceivedSchemaListener(OnReceivedSchemaListener listener)
	{
		mOnReceivedSchemaListener = listener;
	}

	// コールバック
	protected OnReceivedOpenBrwserListener mOnReceivedOpenBrwserListener = null;

	// 別ブラウザで開く通知を受け取るためのインタフェース
	public interface OnReceivedOpenBrwserListener {
		// 通知を受け取るメソッドを定義
		void OnReceivedOpenBrwser(String strReceivedSchema);
		/**
		 * Called for WEB_IF_OPENBROWSER_NEXT_URL with both array elements, while the one-argument
		 * method serves WEB_IF_OPENBROWSER.
		 */
		void OnReceivedOpenBrwserWithNextUrl(String strReceivedSchema, String strNextUrl);
	}

	// リスナーを登録する
	public void setOnReceivedOpenBrwserListener(OnReceivedOpenBrwserListener listener)
	{
		mOnReceivedOpenBrwserListener = listener;
	}

	// コールバック
	protected OnReceivedPageStartedListener mOnReceivedPageStartedListener = null;

	// 開始通知を受け取るためのインタフェース
	public interface OnReceivedPageStartedListener {
		// 通知を受け取るメソッドを定義
		void OnReceivedPageStarted(String strReceivedUrl, String strMessage);
	}

	// リスナーを登録する
	public void setOnReceivedPageStartedListener(OnReceivedPageStartedListener listener)
	{
		mOnReceivedPageStartedListener = listener;
	}

	// コールバック
	protected OnReceivedPageFinishedListener mOnReceivedPageFinishedListener = null;

	// 終了通知を受け取るためのインタフェース
	public interface OnReceivedPageFinishedListener {
		// 通知を受け取るメソッドを定義
		void OnReceivedPageFinished(String strTitle, String strUrl);
	}

	// リスナーを登録する
	public void setOnReceivedPageFinishedListener(OnReceivedPageFinishedListener listener)
	{
		mOnReceivedPageFinishedListener = listener;
	}

	// コールバック
	protected OnReceivedPageFailureListener mOnReceivedPageFailureListener = null;

	// 失敗通知を受け取るためのインタフェース
	public interface OnReceivedPageFailureListener {
		// 通知を受け取るメソッドを定義
		void OnReceivedPageFailure(int errorCode, String description, String failingUrl);
	}

	// 失敗リスナーを登録する
	public void setOnReceivedPageFailureListener(OnReceivedPageFailureListener listener)
	{
		mOnReceivedPageFailureListener = listener;
	}

	// コールバック
	protected OnPurchaseCompleteListener mOnPurchaseCompleteListener = null;
	// リスナーを登録するためのインタフェース
	public interface OnPurchaseCompleteListener {
		// 通知を受け取るメソッドを定義
		void OnPurchaseComplete();
	}

	// リスナーを登録する
	public void setOnPurchaseCompleteListener(OnPurchaseCompleteListener listener)
	{
		mOnPurchaseCompleteListener = listener;
	}

	// コールバック
	protected OnBasicAuthenticationListener mOnBasicAuthenticationListener = null;

	// 認証ダイアログを開く通知を受け取るためのインタフェース
	public interface OnBasicAuthenticationListener {
		// 通知を受け取るメソッドを定義
		void OnBasicAuthEntry(HttpAuthHandler handler, String host, String realm);
	}

	// リスナーを登録する
	public void setOnBasicAuthenticationListener(OnBasicAuthenticationListener listener)
	{
		mOnBasicAuthenticationListener = listener;
	}

	//レンダリング
	protected OnRenderProcessGoneListener mOnRenderProcessGoneListener = null;

	// 通知を受け取るためのインタフェース
	public interface OnRenderProcessGoneListener {
		// 通知を受け取るメソッドを定義
		void OnRenderProcessGone();
	}

	// リスナーを登録する
	public void setOnRenderProcessGoneListener(OnRenderProcessGoneListener listener)
	{
		mOnRenderProcessGoneListener = listener;
	}


	//オフライン時の再読み込み処理
	protected OnOfflineRefreshListener mOnOfflineRefreshListener = null;

	// 通知を受け取るためのインタフェース
	public interface OnOfflineRefreshListener {
		// 通知を受け取るメソッドを定義
		void OnOfflineRefresh();
	}

	// リスナーを登録する
	public void setOnOfflineRefreshListener(OnOfflineRefreshListener listener)
	{
		mOnOfflineRefreshListener = listener;
	}

	// コールバック
	protected OnOfflineClosedBinBViewerListener mOnOfflineClosedBinBViewerListener = null;

	// 通知を受け取るためのインタフェース
	public interface OnOfflineClosedBinBViewerListener {
		// 通知を受け取るメソッドを定義
		void OnOfflineClosedBinBViewer();
	}

	// リスナーを登録する
	public void setOnOfflineClosedBinBViewerListener(OnOfflineClosedBinBViewerListener listener)
	{
		mOnOfflineClosedBinBViewerListener = listener;
	}

	// コールバック
	protected OnMemberCompleteListener mOnMemberCompleteListener = null;

	// 会員登録完了を通知を受け取るためのインタフェース
	public interface OnMemberCompleteListener {
		// 通知を受け取るメソッドを定義
		void OnMemberRegisterComplete();
	}

	// リスナーを登録する
	public void setOnMemberCompleteListener(OnMemberCompleteListener listener)
	{
		mOnMemberCompleteListener = listener;
	}


	// コールバック
	protected OnAuthenticationErrDelListener mOnAuthenticationErrDelListener = null;
	// リスナーを登録するためのインタフェース
	public interface OnAuthenticationErrDelListener {
		// 通知を受け取るメソッドを定義
		void OnAuthenticationErrDel();
	}

	// リスナーを登録する
	public void setOnAuthenticationErrDelListener(OnAuthenticationErrDelListener listener)
	{
		mOnAuthenticationErrDelListener = listener;
	}


	// コールバック
	protected OnExceptionListener mOnExceptionListener = null;

	// リスナーを登録するためのインタフェース
	public interface OnExceptionListener {
		// 通知を受け取るメソッドを定義
		void OnException(String strException);
	}

	// リスナーを登録する
	public void setOnExceptionListener(OnExceptionListener listener)
	{
		mOnExceptionListener = listener;
	}

	/**
	 * Detaches every listener. Messages that arrive afterwards are still logged and cast, but no
	 * callback runs.
	 */
	public void initListener()
	{
		mOnSetUserIDListener = null;
		mOnNotifyRegisterPageListener = null;
		mOnReceivedSchemaListener = null;
		mOnReceivedOpenBrwserListener = null;
		mOnReceivedPageStartedListener = null;
		mOnReceivedPageFinishedListener = null;
		mOnReceivedPageFailureListener = null;
		mOnPurchaseCompleteListener = null;
		mOnBasicAuthenticationListener = null;
		mOnOfflineRefreshListener = null;
		mOnOfflineClosedBinBViewerListener = null;
		mOnMemberCompleteListener = null;
		mOnRenderProcessGoneListener = null;
		mOnAuthenticationErrDelListener = null;
		mOnExceptionListener = null;
	}

	@Override
	public void handleMessage(Message msg) {

		// Logs every message, including codes with no listener and codes passed on to the
		// superclass.
		LogUtil2.logTagged(LOG_TAG, "received message :"+msg.what);

		switch(msg.what)
		{
		case WEB_IF_READBOOK:
	    	// msg.obj must be a String or null here, or the cast throws ClassCastException before
	    	// the listener check.
	    	String strReceivedSchema = (String)msg.obj;
	    	if (mOnReceivedSchemaListener != null)
	    	{
	    		mOnReceivedSchemaListener.OnReceivedSchema(strReceivedSchema);
	    	}
			break;
		case WEB_IF_URL:
			String strReceivedUrl = (String)msg.obj;
			if (mOnReceivedSchemaListener != null)
			{
				mOnReceivedSchemaListener.OnReceivedUrl(strReceivedUrl);
			}
			break;
		case WEB_IF_SETUID:
			String strUserId = (String)msg.obj;
	    	if (mOnSetUserIDListener != null)
	    	{
	    		mOnSetUserIDListener.OnSetUserID(strUserId);
	    	}
			break;
		case WEB_IF_SETUID_MESSAGE:
			// The cast and indexing run before the null check on the listener. A payload shorter
			// than two elements throws even when no listener is registered.
			String[] strArray = (String[])msg.obj;
			final String strId = strArray[0];
			final String strPass = strArray[1];
			if (mOnSetUserIDListener != null)
			{
				mOnSetUserIDListener.OnSetUserID(strId, strPass);
			}
			break;
		case WEB_IF_REGISTERPAGE:
			if(mOnNotifyRegisterPageListener != null){
				mOnNotifyRegisterPageListener.OnNotifyRegisterPage();
			}
			break;
		case WEB_IF_OPENBROWSER:
			String strUrl = (String)msg.obj;
			if (mOnReceivedOpenBrwserListener != null)
			{
				mOnReceivedOpenBrwserListener.OnReceivedOpenBrwser(strUrl);
			}
			break;
		case WEB_IF_PAGESTARTED:

			String[] strStartArray = (String[])msg.obj;
			// Reuses the strReceivedUrl local declared in the WEB_IF_URL case, because all cases
			// of one switch share a scope. It is assigned here, so no value carries over.
			strReceivedUrl = strStartArray[0];
			final String strMessage = strStartArray[1];

			if (mOnReceivedPageStartedListener != null)
			{
				mOnReceivedPageStartedListener.OnReceivedPageStarted(strReceivedUrl, strMessage);;
			}
			break;
		case WEB_IF_PAGEFINISHED:
			String[] strFinishedArray = (String[])msg.obj;
			final String strTitle = strFinishedArray[0];
			// Reuses the strUrl local from the WEB_IF_OPENBROWSER case. It is freshly assigned
			// from index 1.
			strUrl = strFinishedArray[1];
			if (mOnReceivedPageFinishedListener != null)
			{
				mOnReceivedPageFinishedListener.OnReceivedPageFinished(strTitle, strUrl);
			}
			break;
		case WEB_IF_PAGEFAILED:
			String[] strFailedArray = (String[])msg.obj;
			// Indices are read out of order on purpose: index 2 holds the failing URL and index 1
			// the description.
			final String strFailingUrl = strFailedArray[2];
			final String strDescription = strFailedArray[1];
			// Integer.parseInt throws NumberFormatException if index 0 is not decimal text. For
			// example, {"-2", d, u} becomes OnReceivedPageFailure(-2, d, u).
			final int nErrorCode = Integer.parseInt(strFailedArray[0]);
			if (mOnReceivedPageFailureListener != null)
			{
				mOnReceivedPageFailureListener.OnReceivedPageFailure(nErrorCode, strDescription, strFailingUrl);
			}
			break;
		case WEB_IF_PURCHASECOMPLETE:
			if (mOnPurchaseCompleteListener != null)
			{
				mOnPurchaseCompleteListener.OnPurchaseComplete();
			}
			break;
		case WEB_IF_BASICAUTH_ENTRY:
			Object arg = msg.obj;
			// This is the only case that accepts a null payload, which it skips entirely. Every
			// other case that reads msg.obj dereferences it unconditionally.
			if(arg != null){
				Object[] objAuthData = (Object[])arg;
				// The listener receives the live HttpAuthHandler and must decide whether to call
				// proceed or cancel on it. This case does neither, even when no listener is set.
				HttpAuthHandler handler = (HttpAuthHandler)objAuthData[0];

				String strHost = (String)objAuthData[1];
				String strRealm = (String)objAuthData[2];

				if(mOnBasicAuthenticationListener != null){
					mOnBasicAuthenticationListener.OnBasicAuthEntry(handler, strHost, strRealm);
				}
			}
			break;
		// The code named rendering-finished triggers OnRenderProcessGone.
		case WEB_IF_RENDERING_FINISHED:
			if (mOnRenderProcessGoneListener != null) {
				mOnRenderProcessGoneListener.OnRenderProcessGone();
			}
			break;
		case WEB_IF_OFFLINE_REFRESH:
			if (mOnOfflineRefreshListener != null) {
				mOnOfflineRefreshListener.OnOfflineRefresh();
			}
			break;
		case WEB_IF_OFFLINE_CLOSED_BINBVIEWER:
			if (mOnOfflineClosedBinBViewerListener != null) {
				mOnOfflineClosedBinBViewerListener.OnOfflineClosedBinBViewer();
			}
			break;
		case WEB_IF_SETUID_KEY:
			// Index 0 goes to the type parameter and index 1 to the dramaId parameter of
			// OnSetUserInfo, whatever the local names say.
			String[] strCallSetUserInfoParams = (String[])msg.obj;
			final String strKey = strCallSetUserInfoParams[0];
			final String strSerialId = strCallSetUserInfoParams[1];
			if (mOnSetUserIDListener != null)
			{
				mOnSetUserIDListener.OnSetUserInfo(strKey, strSerialId);
			}
			break;
		case WEB_IF_OPENBROWSER_NEXT_URL:

			// Reuses the strFailedArray local from the page-failed case. Here it holds {url,
			// nextUrl}, not failure data.
			strFailedArray = (String[])msg.obj;
			strUrl = strFailedArray[0];
			final String strNextUrl = strFailedArray[1];
			if (mOnReceivedOpenBrwserListener != null)
			{
				mOnReceivedOpenBrwserListener.OnReceivedOpenBrwserWithNextUrl(strUrl, strNextUrl);
			}
			break;
		// Consumed with no callback and not passed to the superclass.
		case WEB_IF_MEMBER_TEMP_COMPLETE:
			break;
		case WEB_IF_MEMBER_COMPLETE:
			if(mOnMemberCompleteListener != null){
				mOnMemberCompleteListener.OnMemberRegisterComplete();
			}
			break;
		// Payload is a String describing the exception. It may be null, since it is only cast and
		// forwarded.
		case WEB_IF_EXCEPTION :
			String strException = (String)msg.obj;
			if (mOnExceptionListener != null) {
				mOnExceptionListener.OnException(strException);
			}
			break;
		// Carries no payload; msg.obj is ignored.
		case WEB_IF_AUTHENTICATION_ERROR_DELETE :
			if (mOnAuthenticationErrDelListener != null) {
				mOnAuthenticationErrDelListener.OnAuthenticationErrDel();
			}
			break;
		default:
			// Codes not listed above fall through to Handler.handleMessage, whose default
			// implementation does nothing.
			super.handleMessage(msg);
		}
	}
}
