package jp.co.welrirel.android.xmdf.depend;

/**
 * <b>依存クラスの共通基底クラス</b>
 */
public abstract class XmdfDependBase {
}
