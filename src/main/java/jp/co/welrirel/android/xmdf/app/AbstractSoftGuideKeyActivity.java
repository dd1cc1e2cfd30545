/*
 * Adds soft guide key handling to the viewer base activity's lifecycle: creation in onCreate
 * followed by the subclass's initSoftGuideKey, release in onPause, showing in onResume, saving in
 * onSaveInstanceState and listener clearing during app finalization. A separate enable flag for
 * user-triggered button and shortcut events is cleared before a dialog is prepared or another
 * activity is started for a result, and follows window focus afterwards, while automatic
 * management is on. Subclasses supply initSoftGuideKey and softGuideKeyClickEventSet and configure
 * single keys through the protected setters.
 */
package jp.co.welrirel.android.xmdf.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * <p>AbstractSoftGuideKeyActivityクラスです。</p>
 */
public abstract class AbstractSoftGuideKeyActivity extends AbstractXmdfBaseActivity {

    /** 空のソフトキーボードガイドを使用する場合に指定するテキストID */
    public static final int NOT_USE = 0;

    /** ユーザの動作によるボタン、ショートカットイベントの許可フラグ */
    private boolean mIsEnableSoftGuideKey = true;

    /** ユーザの動作によるボタン、ショートカットイベントの許可フラグを自動で管理する */
    private boolean mIsEnableSoftGuideKeyManage = true;

    /**
     * ソフトキーボードガイドの生成
     * @param savedInstanceState Bundle
     */
    private void newSoftGuideKey(Bundle savedInstanceState) {
    }

    /**
     * ソフトキーボードガイドの解放
     */
    private void releaseSoftGuideKey() {
    }

    /**
     * ソフトキーボードガイドの保存
     * @param outState Bundle
     */
    private void saveSoftGuideKeyState(Bundle outState) {
    }

    /**
     * ソフトキーボードガイド リスナの削除
     */
    private void clearSoftGuideListener() {
    }

    /**
     * ソフトキーボードガイドの表示
     */
    private void showSoftGuideKey() {
    }

    /**
     * ソフトキーボードガイドの設定
     */
    private void setSoftGuideKey(int softGuideKeyId, boolean isHardwareUseOnly,
                    boolean isUseTextIcon, int textId, int iconId, int textColor) {
    }

    // サブクラスでオーバーライドするメソッド
    /** ソフトキーボードガイドに必要な初期化処理 */
    protected abstract void initSoftGuideKey();

    /** ソフトキーに対するイベント登録 */
    protected abstract void softGuideKeyClickEventSet();

    /**
     * ユーザの動作によるボタン、ショートカットキーイベントの許可・不許可の設定
     * @param isEnable 許可するならtrue。しないならfalse。
     */
    protected void isEnableSoftGuideKey(boolean isEnable) {
        // Sets only this class's mIsEnableSoftGuideKey; the base class's input dispatch methods
        // check their own mIsEnableUserKey, which is changed through setIsEnableUserKey.
        mIsEnableSoftGuideKey = isEnable;
    }

    /**
     * {@inheritDoc}
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isViewerFinishing() is true after the base setup, setup stops here and
        // initSoftGuideKey is not called.
        if (isViewerFinishing()) { return; }

        try {
            // Creation precedes initSoftGuideKey so the subclass initializes an existing guide; an
            // exception from either goes to onXmdfException, which shows the error dialog or, when
            // exception finishing is off, rethrows it wrapped in a RuntimeException.
            newSoftGuideKey(savedInstanceState);
            initSoftGuideKey();

        } catch (Exception e) {
            onXmdfException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void onFinalizeApp() {
        super.onFinalizeApp();
        // Runs after the base finalization has already notified its OnFinalizeAppListeners.
        clearSoftGuideListener();
    }

    /**
     * {@inheritDoc}
     */
    protected void onPause() {
        try {
            // Release comes before super.onPause, so when the activity is finishing, the base
            // onPause calls onFinalizeApp and thus clearSoftGuideListener after the keys are
            // released.
            releaseSoftGuideKey();
        } catch (Exception e) {
            onXmdfException(e);
        }
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Clears this class's flag before the base onPrepareDialog clears its user-key flag;
        // onWindowFocusChanged sets both back when focus returns.
        if(mIsEnableSoftGuideKeyManage) {
            isEnableSoftGuideKey(false);
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * {@inheritDoc}
     */
    protected void onResume() {
        try {
            // Shown before super.onResume, mirroring onPause where release precedes the base call.
            showSoftGuideKey();
        } catch (Exception e) {
            onXmdfException(e);
        }
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // An exception while saving is reported, yet the base save still runs afterwards.
            saveSoftGuideKeyState(outState);
        } catch (Exception e) {
            onXmdfException(e);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The flag is cleared even if the base class then declines to launch because the activity
        // is inactive; it comes back only on the next focus gain.
        if(mIsEnableSoftGuideKeyManage) {
            isEnableSoftGuideKey(false);
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * {@inheritDoc}
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        // super runs first so the base class updates its user-key flag and active state; with
        // hasFocus true both flags end up true, with false only this class's flag is cleared, as
        // the base class changes nothing on focus loss.
        super.onWindowFocusChanged(hasFocus);
        if(mIsEnableSoftGuideKeyManage) {
            try {
                if(hasFocus) {
                    isEnableSoftGuideKey(true);
                } else {
                    isEnableSoftGuideKey(false);
                }
            } catch (Exception e) {
                onXmdfException(e);
            }
        }
    }

    /**
     * ソフトキーボードガイドの文字アイコンに関する設定
     * 
     * @param softGuideKeyId ソフトキーID
     * @param textId 文字に設定するリソースID
     * @param weight アイコンに関する値
     * @param textColor ソフトキーに設定する色
     */
	protected void setSoftGuideKeyTextIcon(int softGuideKeyId, int textId, int weight,
			int textColor) {
		// weight travels in the iconId position of setSoftGuideKey, with hardware-only off and
		// text icon on.
		setSoftGuideKey(softGuideKeyId, false, true, textId, weight,
				textColor);
	}

    /**
     * ソフトキーボードガイドのボタンに関する設定
     * 
     * @param softGuideKeyId ソフトキーID
     */
	protected void setSoftGuideKeyHW(int softGuideKeyId) {
	}

    /**
     * ソフトキーボードガイドのボタンに関する設定
     * 
     * @param softGuideKeyId ソフトキーID
     * @param listener リスナ
     */
	protected void setSoftGuideKeyOnClickListener(int softGuideKeyId,
			View.OnClickListener listener) {
	}

    /**
     * ソフトキーボードガイドのボタンに関する設定（空ボタンの設定）
     * 
     * @param softGuideKeyId ソフトキーID
     */
	protected void setSoftGuideKeyBlank(int softGuideKeyId) {
		// A blank key uses text icon off and 0 for text, icon and color; 0 is the value of
		// NOT_USE.
		setSoftGuideKey(softGuideKeyId, false, false, 0, 0, 0);
	}


	/**
	 * ソフトガイドキーの更新予約を行う。<br>
	 * 
	 */
	protected void regUpdateSoftGuideKey() {
	}

	/**
	 * ソフトガイドキーの登録を行う。<br>
	 *
	 */
	protected void regSoftGuideKey() {
	}

	/**
	 * ユーザの動作によるボタン、ショートカットイベントの許可フラグを自動で管理するかの設定
	 * @param isManage 自動で管理するならtrue。しないならfalse。
	 */
	protected void setIsEnableSoftGuideKeyManage(boolean isManage) {
		// With management off, onPrepareDialog, startActivityForResult and onWindowFocusChanged
		// leave the flag alone, so only explicit isEnableSoftGuideKey calls change it.
		mIsEnableSoftGuideKeyManage = isManage;
	}
}
