/*
 * Runs no background work of its own; the task is a path from callers onto the UI thread for
 * bookmark animations. Each public start or stop method stores its arguments and then calls
 * publishProgress with a flag code. updateProgress, running on the UI thread, turns that code into
 * a call on the BookmarkAnimationView built in the constructor. That view calls finishAnimation
 * when its slide ends, and the call is passed on to the listener; release detaches both, after
 * which any flag that still arrives is ignored.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.content.Context;
import android.os.AsyncTask;

/**
 * アニメーション処理のAsyncTask.
 *
 *
 */
public class BookmarkAnimationTask extends AsyncTask<Void, Integer, Void> {

    //----------------------------------------------------
    // コンストラクタ
    /**
     * コンストラクタ.
     * @param context 親Context
     * @param listener 自動しおり画像の表示を完了した場合に通知するリスナー
     */
    public BookmarkAnimationTask(final Context context, final OnAutoBookmarkAnimationListener listener) {
        this.listener = listener;
        // The view gets this task as its owner so its move animation can call finishAnimation
        // back. The view also creates a Handler and decodes its bitmap while it is constructed, so
        // this constructor needs a thread that has a Looper.
        this.animationView = new BookmarkAnimationView(this, context);
    }

    // ----------------------------------------------------
    /**
     * 表示しているしおりのアニメーションを停止する.
     */
    public synchronized void stopAnimation() {
        // This takes effect only when the flag is handled and the view is fading a pattern mark; a
        // plain slide keeps its state at none and is not stopped by this.
        this.publishProgress(STOP_FLAG);
    }

    /**
     * しおり画像のアニメーションを開始する.
     * @param usePattern しおり画像を基準パターンから利用する場合はtrue
     * @param useVisible しおり画像を下端に合わせて表示する場合はtrue
     * @param standardX 基準点X座標
     * @param useRTL 右枠利用建てときtrue
     */
    public synchronized void startBookmarkAnimation(
            final boolean usePattern, final boolean useVisible,
            final int standardX, final boolean useRTL) {
        this.animationView.setParams(usePattern, useVisible, standardX, useRTL);
        // The parameters are written to the view at once on the calling thread, but the view reads
        // them only when PLAIN_FLAG is handled on the UI thread. A later start call made before
        // then replaces them.
        this.publishProgress(PLAIN_FLAG);
    }

    /**
     * しおりアニメーションを開始する.
     * @param pattern しおり画像パターン
     * @param usePattern しおり画像を基準パターンから利用する場合はtrue
     * @param useVisible しおり画像を下端に合わせて表示する場合はtrue
     * @param standardX 基準点X座標
     * @param useRTL 右枠利用建てときtrue
     */
    public synchronized void startPatternAnimation(
            final int[] pattern, final boolean usePattern, final boolean useVisible,
            final int standardX, final boolean useRTL) {

        // patternIds lives on the task and is read only when the flag is handled, so the array
        // stored last is the one that gets shown.
        this.patternIds = pattern;
        this.animationView.setParams(usePattern, useVisible, standardX, useRTL);
        this.publishProgress(PATTERN_FLAG);
    }

    /**
     * しおりアニメーションの再描画.
     * @param pattern 再描画用画像ID
     * @param usePattern しおりアニメーションの基準パターンを使用する場合はtrue
     * @param useVisible パターンの下端にしおりを表示する場合はtrue
     * @param standardX 基準点X座標
     * @param useRTL 右枠利用建てときtrue
     */
    public synchronized void restartPatternAnimation(
            final int[] pattern, final boolean usePattern, final boolean useVisible,
            final int standardX, final boolean useRTL) {

        this.patternIds = pattern;
        this.animationView.setParams(usePattern, useVisible, standardX, useRTL);
        // RESTART_FLAG is handled exactly like PATTERN_FLAG, so this method differs from
        // startPatternAnimation only in its flag code.
        this.publishProgress(RESTART_FLAG);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground (Params[])
     */
    @Override
    protected Void doInBackground(final Void... params) {
        // Delegates to runInBackground so a subclass can supply work without overriding the
        // AsyncTask method.
        return this.runInBackground(params);
    }

    /**
     * 非同期タスクを開始する.
     * @param params 非同期タスクに引き渡すパラメータ
     * @return タスクからの戻り値
     */
    protected Void runInBackground(final Void... params) {
        // Returning at once lets the task complete immediately; onPostExecute then runs
        // finishTask, which does nothing here.
        return null;
    }

    /**
     * 非同期タスクを終了する.
     * @param result タスクからの戻り値
     */

    protected void finishTask(final Void result) {
    }

    /**
     * イベントリスナーを解放する.
     */
    public void release() {
        // The listener is dropped before the view is released. Once animationView is null,
        // updateProgress ignores every flag that arrives later.
        this.listener = null;
        if (this.animationView != null) {
            this.animationView.release();
            this.animationView = null;
        }
    }

    /**
     * AnimationViewを返す.
     * @return AnimationView
     */
    public BookmarkAnimationView getAnimationView() {
        // Returns null after release.
        return this.animationView;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(final Void result) {
        // Runs on the UI thread after runInBackground returns.
        this.finishTask(result);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
    }

    /*
     * (非 Javadoc)
     *
     * @see android.os.AsyncTask#onProgressUpdate (Progress[])
     */
    @Override
    protected void onProgressUpdate(final Integer... values) {
        // Called on the UI thread, so every call into the view from updateProgress happens there.
        this.updateProgress(values);
    }

    /**
     * 後続処理の進行状況を更新する
     * @param values 処理の進行状況
     */
    protected void updateProgress(final Integer... values) {
        if (this.animationView == null) {
            return;
        }
        // Only the first value is read, because each publishProgress call here passes a single
        // flag; an unknown code falls to default and does nothing.
        switch (values[0].intValue()) {
            case PATTERN_FLAG:
                // 表示しているしおりを終了
                this.animationView.bringToFront();
                // startPatternAnimation itself clears any earlier mark and any pending runnables,
                // so no separate stop is needed first.
                this.animationView.startPatternAnimation(this.patternIds);
                break;
            case PLAIN_FLAG:
                // 表示しているしおりを終了
                this.animationView.bringToFront();
                this.animationView.startPlainAnimation();
                break;
            case RESTART_FLAG:
                // 表示しているしおりを終了
                this.animationView.bringToFront();
                this.animationView.startPatternAnimation(this.patternIds);
                break;
            case STOP_FLAG:
                // stopFadeAnimation cancels only the fade runnable, and only while the view is in
                // its fading state.
                this.animationView.stopFadeAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * 自動しおり画像の表示完了を通知する.
     */
    public void finishAnimation() {
        // Called from the view's move runnable on the tick after the last offset frame, once per
        // plain slide.
        this.listener.notifyAutoBookmarkAnimationFinish();
    }

    //----------------------------------------------------
    private BookmarkAnimationView animationView = null;
    /**
     * Set in the constructor and cleared by release.
     */
    private OnAutoBookmarkAnimationListener listener = null;
    /**
     * Pattern ids for the next pattern start; the view uses only the first element.
     */
    private int[] patternIds = null;
    /**
     * Flag codes sent through publishProgress; each one selects one branch in updateProgress.
     */
    private static final int PATTERN_FLAG = 1;
    private static final int PLAIN_FLAG = 2;
    private static final int RESTART_FLAG = 3;
    private static final int STOP_FLAG = 4;

    //----------------------------------------------------
    /**
     * AutoBookmarkAnimationインターフェースを定義します.
     */
    public interface OnAutoBookmarkAnimationListener {

        /**
         * 自動しおり画像の表示完了を通知する.
         */
        public void notifyAutoBookmarkAnimationFinish();
    }

}
