/*
 * Opens a book in the web-based BinB viewer from a shelf entry, with an optional thumbnail zoom
 * and a mask fade while the account is checked. openViewer first requires a network and queues
 * deletion of DOTBOOK files. It then either starts the check thread at once (store modes) or runs
 * animateOpen, whose fade end starts the thread kept in the thread field. runWorker runs off the
 * main thread and posts one Message to a main-looper Handler, which either shows an error dialog
 * or starts WebPageViewActivity, then records the book as recently read and updates its viewer
 * flag. The companion holds URL rules, read once from a resource bundle, for the viewer's
 * navigation and user-agent choices.
 */
package app.dravozo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withContext

import app.shelf.AccessControlManager
import app.shelf.RequestState
import app.shelf.CommonEnvironment
import app.shelf.BookShelfDao
import app.shelf.StoreApiClient
import app.preference.AccountManager
import app.preference.ErrorStateStore
import app.preference.RecentlyReadBooks
import app.model.DownloadEntry
import app.dialog.DialogHelper
import app.util.LogUtil2
import app.util.NetworkUtil
import app.util.ScreenSizeUtil

import app.exception.DownloadException
import app.exception.ShelfException

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture

import jp.telbevo.reader.R
import jp.telbevo.reader.common.enumeration.ContentFormat
import jp.telbevo.reader.control.helper.ApiHttpClient
import jp.telbevo.reader.shelf.BSFragmentActivity
import jp.telbevo.reader.shelf.thumbnail.ThumbnailFiles
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView
import jp.telbevo.reader.store.WebPageViewActivity
import jp.telbevo.reader.util.web.WebViewUtil
import jp.telbevo.reader.worker.FileDeleteWorker

/**
 * Holds one Context, which several paths cast to Activity or BSFragmentActivity, and one
 * DownloadEntry whose fields feed the viewer URL and the intent extras.
 */
class BinbViewerLauncher(private val context: Context, private val model: DownloadEntry) {

    // --- Types ---

    enum class OpenMode {
        /**
         * TOUCH zooms a copy of the tapped thumbnail, AUTO zooms the entry's image loaded from its
         * URL, and NONE only fades the mask. STORE and STORE_SELECT_VIEWER skip all animation and
         * start the check at once.
         */
        TOUCH,
        AUTO,
        NONE,
        STORE,
        STORE_SELECT_VIEWER
    }

    // --- Fields ---

    private var messageWhat = 0
    /**
     * When true, the viewer intent gets FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing
     * WebPageViewActivity is brought forward instead of a new one being stacked.
     */
    private var newTaskFlag = false
    /**
     * Set by openViewer only once the network check passes. reset() is called when the mask fade
     * starts and hide() when it ends.
     */
    private var listener: ViewerLifecycle? = null
    /**
     * updateViewerFlag writes to the database only while model.viewerFlag still equals this value
     * (0), and then sets it to viewerFlagValue (1), so a second successful open on the same model
     * does not write again.
     */
    private var viewerIdToMatch = 0
    /**
     * Assigned only by animateOpen and started by the fade's end listener. Store modes start a
     * separate thread that is not kept here.
     */
    private var thread: Thread? = null

    /**
     * Times are in milliseconds: the zoom lasts 500, and the mask fade lasts 500, starting 200 in
     * whenever a zoom runs.
     */
    private val animationDuration = 500
    private val fadeStartOffset = 200
    private val fadeDuration = 500
    private val errorCodeKey = "ContextErrorCode"
    private val errorMessageKey = "ContextErrorMessage"
    /**
     * Message.what for the failure path; success messages carry messageWhat (0).
     */
    private val errorWhat = 1
    private val viewerFlagValue = 1
    private val logTag = BinbViewerLauncher::class.simpleName


    /**
     * Returns true only when the member check fails and the code then found in y.errorInfo is an
     * access-error code. Any exception, including a non-numeric code in toInt, yields false, and
     * runWorker then takes the success path.
     */
    private fun isErrorDisplayable(y: RequestState): Boolean {
        return try {
            val isMember = StoreApiClient.getInstance().checkMember(y)
            if (isMember) {
                return false
            }
            AccessControlManager.isAccessErrorCode(y.errorInfo.code.toInt())
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Bound to the main looper, so dialogs, the activity start and mask changes run on the UI
     * thread even though runWorker posts from a background thread.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        // Returns false on any exception, including a ClassCastException when context is not a
        // BSFragmentActivity, so handleMessage can undo the mask.
        private fun tryStartBinbViewer(): Boolean {
            return try {
                val url: String = WebViewUtil.getBinBURL(
                    model.titleId,
                    model.volNo,
                    model.titleType
                )
                val intent = Intent(context, WebPageViewActivity::class.java)
                intent.putExtra("Extra_WebPageView_Url", url)
                intent.putExtra("Contents_Id", model.contentsId)
                intent.putExtra("Book_TitleId", model.titleId)
                intent.putExtra("Book_VolumeNo", model.volNo)
                intent.putExtra("From_Binb_Viewer", true)
                intent.putExtra(
                    "SHELF_UNIQUE_KEY",
                    (context as BSFragmentActivity).getShelfUniqueKey()
                )
                intent.putExtra("Extra_Web_Mask_View_Request", (context as BSFragmentActivity).webMaskViewRequest)
                if (isNewTaskFlag()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }
                // The action is the package name with a fixed suffix. It is broadcast before
                // startActivity, and a failure in either one lands in the catch.
                val cancelIntent = Intent(context.packageName + "ActionCancelOpenDlContents")
                context.sendBroadcast(cancelIntent)

                context.startActivity(intent)
                LogUtil2.logTagged(logTag, "Open BinBViewer success. HasCookies " + WebViewUtil.checkHasCookies())
                true
            } catch (e: Exception) {
                false
            }
        }

        override fun handleMessage(msg: Message) {
            // Error path: msg.obj holds the exception message, parsed as an Int code for the
            // dialog. The dialog text comes from the bundle and is empty when no bundle was
            // attached.
            if (errorWhat == msg.what) {
                if (context is BSFragmentActivity) {
                    val data = msg.data
                    val str = data?.getString(errorMessageKey) ?: ""
                    context.showErrorDialog(msg.obj.toString().toInt(), str, null)
                }
                val currentActivity = CommonEnvironment.getCurrentActivity()
                if (currentActivity is BSFragmentActivity) {
                    currentActivity.hideMaskView()
                }
                LogUtil2.logTagged(logTag, "Open BinBViewer failure.")
            } else {
                // The recent-book record and the flag update run only after startActivity returned
                // without throwing.
                if (tryStartBinbViewer()) {
                    removeBookFiles()
                    updateViewerFlag()
                } else {
                    // The launch failed, so this undoes what showOverlayFade did: it hides the
                    // mask and re-enables input on the current activity.
                    val currentActivity = CommonEnvironment.getCurrentActivity()
                    if (currentActivity is BSFragmentActivity) {
                        currentActivity.hideMaskView()
                        currentActivity.setOperationEnabled(true)
                    }
                    LogUtil2.logTagged(logTag, "Open BinBViewer failure.")
                }
            }
        }
    }

    // --- Methods ---

    private fun createWorkerThread(): Thread {
        // Each call builds a new, unstarted Thread around runWorker; callers decide when to start
        // it.
        return Thread {
            runWorker()
        }
    }

    // Posts errorWhat with the error code as obj when the account check fails, messageWhat otherwise.
    private fun runWorker() {
        // what stays messageWhat unless a DownloadException is caught. Without a correct account,
        // the success message is posted with no obj and no data.
        var what = messageWhat
        var data: Bundle? = null
        var msgText: Any? = null
        var y: RequestState? = null
        try {
            if (AccountManager.getInstance().hasCorrectAccount()) {
                val info = RequestState()
                info.setApiType(ApiHttpClient.MEMBER_CHECK)
                y = info
                // A stored need-login state throws the fixed code "30000" before any network call.
                if (ErrorStateStore.getInstance().isErrorNeedLogin()) {
                    throw DownloadException("30000")
                }
                // Without a network the member check is skipped and the launch goes ahead;
                // isErrorDisplayable runs only when a network is available.
                if (NetworkUtil.isNetworkAvailable(context) &&
                    isErrorDisplayable(y)
                ) {
                    throw DownloadException(y.errorInfo.code)
                }
            }
        } catch (e: DownloadException) {
            // y is always set before either throw, but its errorInfo may be null. In that case no
            // bundle is attached and the dialog gets an empty message.
            if (y?.errorInfo != null) {
                data = Bundle()
                data.putString(errorCodeKey, y.errorInfo.code)
                data.putString(errorMessageKey, y.errorInfo.message)
            }
            msgText = e.message.toString()
            what = errorWhat
        }

        val msg = Message()
        msg.what = what
        msg.obj = msgText
        data?.let {
            msg.data = it
        }
        handler.sendMessage(msg)
    }

    /**
     * Puts a copy of the cover into MainLayout, places it through the layout's padding, and
     * animates the whole layout. fillAfter keeps the final zoomed frame on screen.
     */
    private fun startThumbnailAnimation(view: ImageView, type: OpenMode) {
        val rect = Rect()
        val animationSet = AnimationSet(true)
        val activity = context as Activity
        val linearLayout = activity.findViewById<View>(R.id.MainLayout) as LinearLayout
        val measuredWidth = linearLayout.measuredWidth
        val measuredHeight = linearLayout.measuredHeight
        linearLayout.getGlobalVisibleRect(rect)
        val height = ScreenSizeUtil.computeViewSize(context as Activity, false).height
        val rectTop = rect.top
        when (type) {
            // TOUCH: the copy is sized to the tapped view minus its padding and placed over it, so
            // the zoom starts from where the cover sits.
            OpenMode.TOUCH -> {
                val width = view.measuredWidth
                val height2 = view.measuredHeight
                val drawable = view.drawable
                val thumb = ThumbnailView(context)
                thumb.layoutParams = FrameLayout.LayoutParams(
                    (width - view.paddingLeft) - view.paddingRight,
                    (height2 - view.paddingTop) - view.paddingBottom
                )
                thumb.setPadding(
                    view.paddingLeft,
                    view.paddingTop,
                    view.paddingRight,
                    view.paddingBottom
                )
                if (view is ThumbnailView) {
                    thumb.setBookShadowSize((view as ThumbnailView).bookShadowSize)
                }
                thumb.scaleType = view.scaleType
                thumb.setImageDrawable(drawable)
                val globalRect = Rect()
                view.getGlobalVisibleRect(globalRect)
                // The horizontal offset is the view's global left less half its horizontal
                // padding: left 300 with paddings of 10 and 10 gives 290.
                val leftPadding = globalRect.left - (view.paddingLeft + view.paddingRight) / 2
                var imagePadding = 0
                // Both ratios are fractional quotients. Width 200 over intrinsic width 150 gives
                // about 1.33.
                if (view.scaleType == ImageView.ScaleType.FIT_END &&
                    drawable != null &&
                    (view.layoutParams.width.toFloat() / drawable.intrinsicWidth)
                        <= view.layoutParams.height.toFloat() / drawable.intrinsicHeight
                ) {
                    // For FIT_END with width as the tighter fit, the vertical offset starts as
                    // half the vertical padding. If the layout height is below the intrinsic
                    // height plus that offset, it becomes half the difference: height 200,
                    // intrinsic 180 and paddings of 30 and 30 give 30, and since 200 < 210 it
                    // becomes (200 - 180) / 2 = 10.
                    imagePadding = (view.paddingTop + view.paddingBottom) / 2
                    if (view.layoutParams.height < drawable.intrinsicHeight + imagePadding) {
                        imagePadding =
                            Math.ceil(((view.layoutParams.height - drawable.intrinsicHeight) / 2).toDouble()).toInt()
                    }
                }
                var topPadding = globalRect.top - rectTop + imagePadding
                // Clamped so the copy's top is never lower than measuredHeight - height2: a layout
                // 1000 tall and a cover 300 tall cap topPadding at 700.
                if (topPadding > measuredHeight - height2) {
                    topPadding = measuredHeight - height2
                }
                linearLayout.setPadding(leftPadding, topPadding, 0, 0)
                linearLayout.addView(thumb)
                // Scales the cover to the height from the layout's top down to the computed view
                // height: 1920 and a top of 100 with a 300 px cover give 1820 / 300 ≈ 6.07.
                val scaleFactor = (height - rectTop).toFloat() / height2.toFloat()
                val pivotX = leftPadding + width / 2
                val pivotY = topPadding + height2 / 2
                // Pivot type 0 is Animation.ABSOLUTE, so the pivot is the copy's centre in layout
                // coordinates. The translation then moves that centre to the layout's centre.
                val scaleAnim = ScaleAnimation(1.0f, scaleFactor, 1.0f, scaleFactor, 0, pivotX.toFloat(), 0, pivotY.toFloat())
                val translateAnim = TranslateAnimation(0.0f, (measuredWidth / 2 - pivotX).toFloat(), 0.0f, (measuredHeight / 2 - pivotY).toFloat())
                animationSet.addAnimation(scaleAnim)
                animationSet.addAnimation(translateAnim)
            }
            else -> {
                // From openViewer, only AUTO reaches this branch. The image is centred by padding
                // and grows from 0.1 of its size; pivot type 1 is RELATIVE_TO_SELF at its middle.
                val imgView = ImageView(context)
                imgView.setImageDrawable(view.drawable)
                imgView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                val imgHeight = view.drawable.minimumHeight
                linearLayout.setPadding(
                    (measuredWidth / 2) - (view.drawable.minimumWidth / 2),
                    (measuredHeight / 2) - (imgHeight / 2),
                    0, 0
                )
                linearLayout.addView(imgView)
                // A computed height of 1920, a top of 100 and a 400 px drawable give 1820 / 400 =
                // 4.55.
                val sy = (height - rectTop).toFloat() / imgHeight.toFloat()
                val sx = 0.1f
                animationSet.addAnimation(ScaleAnimation(sx, sy, sx, sy, 1, 0.5f, 1, 0.5f))
            }
        }
        animationSet.duration = animationDuration.toLong()
        animationSet.fillAfter = true
        linearLayout.animation = animationSet
        linearLayout.bringToFront()
    }

    /**
     * Records the entry's title and volume in RecentlyReadBooks, and is called only after a
     * successful launch.
     */
    private fun removeBookFiles() {
        val recentlyReadBooks =
            RecentlyReadBooks(context.applicationContext)
        recentlyReadBooks.add(model.titleId, model.volNo)
    }

    /**
     * The in-memory flag changes before the database write, so a ShelfException leaves the model
     * updated and is only logged. The "Update DB." log runs either way.
     */
    private fun updateViewerFlag() {
        LogUtil2.logTagged(logTag, "updateViewerFlag() start")
        if (model.viewerFlag == viewerIdToMatch) {
            model.viewerFlag = viewerFlagValue
            try {
                BookShelfDao.getInstance().updateShelfFlag(model)
            } catch (e: ShelfException) {
                LogUtil2.logTagged(logTag, "updateViewerFlag() ShelfManagerException")
            }
            LogUtil2.logTagged(logTag, "updateViewerFlag() Update DB.")
        }
        LogUtil2.logTagged(logTag, "updateViewerFlag() end")
    }

    private fun animateOpen(view: View?, type: OpenMode) {
        // For AUTO, a bitmap loaded from the trimmed image URL replaces the passed view. If
        // loading gives null, the passed view is used as it is.
        val imgView = view as ImageView?
        var localImg: ImageView? = imgView
        if (type == OpenMode.AUTO) {
            val imgUrl = model.imageUrl
            val bmp = ThumbnailFiles.loadBitmap(imgUrl.trim())
            if (bmp != null) {
                val iv = ImageView(context)
                iv.setImageBitmap(bmp)
                localImg = iv
            }
        }
        // The thread is created here but started only in the fade's onAnimationEnd, so the account
        // check and the launch wait for the transition to finish.
        this.thread = createWorkerThread()
        if (type != OpenMode.NONE && localImg != null) {
            startThumbnailAnimation(localImg, type)
        }
        showOverlayFade(type)
        // Empties the source ImageView after the zoom copy has already been given its drawable.
        localImg?.setImageDrawable(null)
    }

    /**
     * Fades MaskView in. The offset applies to every mode except NONE, so with a zoom the mask
     * runs from 200 to 700 ms, and without one from 0 to 500 ms.
     */
    private fun showOverlayFade(type: OpenMode) {
        val fadeAnim = AlphaAnimation(0.0f, 1.0f)
        val context = context as Activity
        fadeAnim.duration = fadeDuration.toLong()
        if (type != OpenMode.NONE) {
            fadeAnim.startOffset = fadeStartOffset.toLong()
        }
        fadeAnim.fillAfter = true
        fadeAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                val overlay =
                    (this@BinbViewerLauncher.context as Activity).findViewById<View>(R.id.OverlayLayout) as LinearLayout
                overlay.visibility = View.VISIBLE
                overlay.bringToFront()
                // Starting the worker here means it runs only once the mask is fully shown and the
                // overlay is in front; listener.hide() follows right after the start.
                thread?.start()
                listener?.hide()
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {
                listener?.reset()
            }
        })
        val maskView =
            (this.context as Activity).findViewById<View>(R.id.MaskView) as LinearLayout
        maskView.startAnimation(fadeAnim)
        maskView.visibility = View.VISIBLE
        maskView.bringToFront()
        // Input stays disabled until handleMessage re-enables it after a failed launch.
        val currentActivity = CommonEnvironment.getCurrentActivity()
        if (currentActivity is BSFragmentActivity) {
            currentActivity.setOperationEnabled(false)
        }
    }

    /**
     * True when the store's product detail shows a different sample format for a sample entry, or a
     * different format for a full entry. Any exception gives false.
     */
    suspend fun checkViewerChanged(): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val y = RequestState()
                y.setApiType(ApiHttpClient.PRODUCT_DETAIL)
                val productDetail = StoreApiClient.getInstance()
                    .getProductDetail(y, model.titleId, model.volNo)
                // Sample entries compare summary with contentsId and bookType with contentFormat;
                // other entries use description and saleType. The store call runs on
                // Dispatchers.IO.
                if (BookShelfDao.getInstance().hasSampleEntry(model.contentsId)) {
                    if (productDetail.summary == model.contentsId &&
                        productDetail.bookType != model.contentFormat
                    ) {
                        true
                    } else {
                        false
                    }
                } else if (productDetail.description == model.contentsId &&
                    productDetail.saleType != model.contentFormat
                ) {
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Runs checkViewerChanged in scope on Dispatchers.IO and exposes the result as a
     * CompletableFuture. If the scope is cancelled, the future completes with cancellation.
     */
    fun checkViewerChangedFuture(scope: CoroutineScope): CompletableFuture<Boolean> {
        val launch = scope.future(Dispatchers.IO) {
            checkViewerChanged()
        }
        return launch
    }

    /**
     * Only DOTBOOK entries do anything. The contents id goes into a one-element String array under
     * KEY_CONTENTS_IDS, which becomes the input of a one-time FileDeleteWorker request queued with
     * WorkManager.
     */
    fun dotbookFileDelete() {
        LogUtil2.logTagged(logTag, "dotbookFileDelete() start")
        if (model.contentFormat != ContentFormat.DOTBOOK) {
            return
        }
        val pairs = arrayOf(Pair("KEY_CONTENTS_IDS", arrayOf(model.contentsId)))
        val builder = Data.Builder()
        val pair = pairs[0]
        builder.put(pair.first, pair.second)
        val inputData = builder.build()
        val request = OneTimeWorkRequest.Builder(FileDeleteWorker::class.java)
            .setInputData(inputData)
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    /**
     * With no network, only the dialog is shown and nothing else changes, not even the listener.
     * Otherwise the DOTBOOK deletion is queued first; store modes then start an untracked thread
     * with no animation, and the other modes go through animateOpen. A null view with TOUCH or
     * NONE skips the zoom.
     */
    fun openViewer(view: View?, aType: OpenMode, aListener: ViewerLifecycle?) {
        LogUtil2.logTagged(logTag, "Open BinBViewer Start.")
        if (!NetworkUtil.isNetworkAvailable(context)) {
            DialogHelper.newErrorDialogById(
                context,
                R.string.ui_progress_dialog_title,
                R.string.binbapi_error_network_unavailable,
                R.string.dl_ok_dialog_btn,
                false
            )
            LogUtil2.logTagged(logTag, "Open BinBViewer failure.")
        } else {
            dotbookFileDelete()
            listener = aListener
            if (aType == OpenMode.STORE || aType == OpenMode.STORE_SELECT_VIEWER) {
                createWorkerThread().start()
            } else {
                animateOpen(view, aType)
            }
        }
    }

    fun setNewTaskFlag(value: Boolean) {
        newTaskFlag = value
    }

    fun isNewTaskFlag(): Boolean {
        return newTaskFlag
    }

    fun getListener(): ViewerLifecycle? {
        return listener
    }

    fun getContext(): Context {
        return context
    }

    fun getModel(): DownloadEntry {
        return model
    }

    fun getThread(): Thread? {
        return thread
    }

    // --- Static Methods ---

    companion object {
        /**
         * Loaded once when the companion initialises. getBundle throws MissingResourceException if
         * the bundle is absent, and getString throws it for any missing key.
         */
        private val resources: ResourceBundle =
            ResourceBundle.getBundle("jp.telbevo.reader.resources.resources")!!
        private val externalUrls: List<String> = listOf(
            resources.getString("bibWikiUrl"),
            resources.getString("bibGoogleUrl"),
            resources.getString("AfterReadingURL"),
            resources.getString("AndroidReviewApp"),
            resources.getString("bibCloseUrl"),
            resources.getString("contactURL")
        )

        /**
         * Runs substring tests against four bundle entries; a null or empty URL gives false.
         */
        fun isBinbUrl(aUrl: String?): Boolean {
            if (aUrl == null || aUrl.isEmpty()) {
                return false
            }

            return aUrl.contains(resources.getString("dravozo")) ||
                    aUrl.contains(resources.getString("bibApi")) ||
                    aUrl.contains(resources.getString("bibErrorFile")) ||
                    aUrl.contains(resources.getString("binbError"))
        }

        /**
         * Leaving a non-BinB page is always allowed. From a BinB page, only targets containing one
         * of the six external entries pass: a last URL containing bibApi and a target containing
         * contactURL gives true.
         */
        fun isAllowedNavigation(aLastUrl: String, aUrl: String): Boolean {
            if (!isBinbUrl(aLastUrl)) {
                return true
            }

            for (url in externalUrls) {
                if (aUrl.contains(url)) {
                    return true
                }
            }
            return false
        }

        /**
         * The third-party pages a BinB book links to (wiki and search) are loaded with the
         * platform's default user agent, not the app's.
         */
        fun isDefaultUserAgentUrl(aUrl: String?): Boolean {
            if (aUrl == null || aUrl.isEmpty()) {
                return false
            }
            return aUrl.contains(resources.getString("bibWikiUrl")) ||
                    aUrl.contains(resources.getString("bibGoogleUrl"))
        }

        interface ViewerCallback {
            fun onViewerOpened()
            fun onViewerClosed()
        }
    }
}
