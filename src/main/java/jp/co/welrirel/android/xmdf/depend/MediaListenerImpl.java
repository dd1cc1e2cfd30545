/*
 * Carries out media commands. playMovie starts VideoPlayerActivity with an intent that holds the
 * file path and six resource IDs. Those IDs are stored earlier by setSoftGuideKeyResourceID and
 * setExceptionDialogResourceID; any that were never set are sent as 0. playSound and stop turn
 * numeric format codes into calls on one MediaManager, which the constructor creates and
 * getMediaManager exposes. The result codes are 0 for success and -1 for a format code that maps
 * to no action; otherwise the value comes from MediaManager.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.android.xmdf.MediaControlCommandListener;
import jp.co.welrirel.android.xmdf.MovieControlCommandInfo;
import jp.co.welrirel.android.xmdf.SoundControlCommandInfo;
import jp.co.welrirel.android.xmdf.app.MediaManager;
import jp.co.welrirel.android.xmdf.app.VideoPlayerActivity;

/**
 * XMDFオブジェクト ::MediaRequestのハンドラ
 * 
 */
public class MediaListenerImpl implements MediaControlCommandListener {

	/**
	 * リザルトコード
	 */
	// 正常時のリザルトコード。
	public static final int RESULT_OK_CODE      = 0;

	// 異常時のリザルトコード。
	public static final int RESULT_ERROR_CODE   = -1;

	private Context mContext = null;
	private int mExceptionDialogButtonResourceID = 0; 
	private int mExceptionDialogMessageResourceID = 0;
	private int mSoftGuideKeyStopResourceID = 0;
	private int mSoftGuideKeyRestartResourceID = 0;
	private int mSoftGuideIconStopResourceID = 0;
	private int mSoftGuideIconRestartResourceID = 0;
	private MediaManager mMediaManager = null;
	
	/**
	 * コンストラクタ
	 * @param context　コンテキスト
	 */
	public MediaListenerImpl(Context context) {
		mContext = context;
		// One manager per listener, so sounds started here can be stopped through the same
		// instance later.
		mMediaManager = new MediaManager(mContext);
	}
	
	/**
	 * メディアマネージャーを返します。
	 * @return MediaManager
	 */
	public MediaManager getMediaManager() {
		return mMediaManager;
	}
	
	@Override
	public int playMovie(String filePath, long objectid,
			int displayType, MovieControlCommandInfo movieInfo) {
		// 動画ファイル再生開始通知
		Intent intent = new Intent();
        // The IDs are read when the call is made, so calling a setter later affects only later
        // movies.
        intent.putExtra("intentFilePathKey", filePath); 
		intent.putExtra("intentSetSoftGuideKeyStopKey", mSoftGuideKeyStopResourceID);
    	intent.putExtra("intentSetSoftGuideKeyRestartKey", mSoftGuideKeyRestartResourceID);
    	intent.putExtra("intentSetSoftGuideIconStopKey", mSoftGuideIconStopResourceID);
    	intent.putExtra("intentSetSoftGuideIconRestartKey", mSoftGuideIconRestartResourceID);
    	intent.putExtra("intentExceptionButtonIdKey", mExceptionDialogButtonResourceID);
    	intent.putExtra("intentExceptionMessageIdKey", mExceptionDialogMessageResourceID);
		intent.setClass(mContext, VideoPlayerActivity.class);
		mContext.startActivity(intent);
		// Success is returned once the activity is requested; objectid, displayType and movieInfo
		// are not used.
		return RESULT_OK_CODE;
	}

	@Override
	public int playSound(String filePath, long objectid, int playFormat,
			SoundControlCommandInfo soundInfo) {
		
		// Stays -1 for any playFormat other than 0, 4 or 5, e.g. 1 returns -1 with nothing played.
		int ret = RESULT_ERROR_CODE;
		
		// A null path counts as success with no sound played.
		if (filePath == null) return RESULT_OK_CODE;
		
		// 音の再生指定をする
		switch (playFormat) {
		case 0:
			// 一回のみ再生
			ret = mMediaManager.playSound(filePath);
			break;
		// Codes 4 and 5 both go to the BGM player and differ only in the loop flag: 5 loops, 4
		// plays once.
		case 5:
			// ループ再生
			ret = mMediaManager.playBgm(filePath, true);
			break;
		case 4:
			// １回再生
			ret = mMediaManager.playBgm(filePath, false);
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * 再生中の音声を終了する
	 * @param   fileName ファイル名
	 * @param   stopFormat 停止対象(1:効果音、6:BGM)
	 * @param   soundInfo サウンド制御情報
	 * @return  成功時は0、失敗時は0以外の値を返す。
	 */
	@Override
	public int stop(String fileName, int stopFormat, SoundControlCommandInfo soundInfo) {

		// Only stopFormat chooses what stops; fileName and soundInfo are not consulted, so every
		// sound effect or BGM is stopped through the manager. Codes other than 1 and 6 return -1.
		int ret = RESULT_ERROR_CODE;
		
		// 終了対象の指定
		switch (stopFormat) {
		case 1:
			// SE停止
			ret = mMediaManager.stopSound();
			break;
		case 6:
			// BGM停止
			ret = mMediaManager.stopBgm();
			break;
		default:
			break;
		}
		
		// 再生中であれば終了する。
		return ret;
	}
	
	/**
	 * ソフトガイドキーとマーカーのリソースIDの設定
	 * @param sgKeyStop         再生停止時の表示文字列リソースID
	 * @param sgKeyRestart      再生再開時の表示文字列リソースID
	 * @param sgIconStop        再生停止時の表示アイコンリソースID
	 * @param sgIconRestart     再生再開時の表示アイコンリソースID
	 */
	public void setSoftGuideKeyResourceID(int sgKeyStop, int sgKeyRestart, int sgIconStop, int sgIconRestart) {
		// Only stores the values; each takes effect at the next playMovie.
		mSoftGuideKeyRestartResourceID = sgKeyRestart;
		mSoftGuideKeyStopResourceID = sgKeyStop;
		mSoftGuideIconRestartResourceID = sgIconRestart;
		mSoftGuideIconStopResourceID = sgIconStop;
	}

	/**
	 * メディア再生画面のエラーダイアログのリソースIDの設定
	 * @param exceptionDialogButtonResourceID   ダイアログのボタンの名前のリソースID
	 * @param exceptionDialogMessageResourceID  ダイアログのメッセージのリソースID
	 */
	public void setExceptionDialogResourceID(int exceptionDialogButtonResourceID, int exceptionDialogMessageResourceID){
		// Stored for the next playMovie intent as the dialog button and message IDs.
		mExceptionDialogButtonResourceID = exceptionDialogButtonResourceID; 
		mExceptionDialogMessageResourceID = exceptionDialogMessageResourceID; 
	}
}
