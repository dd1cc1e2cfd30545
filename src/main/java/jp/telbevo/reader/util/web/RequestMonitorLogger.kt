/*
 * Watches for the same URL being requested again within one second of the previous request. Each
 * repeat is counted and logged, and the stack trace of the first repeat is kept. When a different
 * URL arrives, or recordCrashlyticsLog is called directly, any repeats are reported to Crashlytics
 * as a non-fatal exception and the state is reset. One shared MonitorState holds the last URL, its
 * time, the repeat count and the saved trace.
 */
package jp.telbevo.reader.util.web

import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.util.AppException
import app.util.DebugLog

/**
 * URLへのリクエストを監視し、
 * 短時間に同一URLへの連続リクエストが発生した場合に詳細な情報をログに記録するクラス。
 */
object RequestMonitorLogger {

    private data class MonitorState(
        var preRequestUrl: String = "",
        var preRequestTime: Long = 0L,
        var blockedRequestCount: Int = 0,
        var stackTraceElement: List<StackTraceElement> = listOf()
    )
    private val state = MonitorState()

    /**
     * One second in nanoseconds. It fits in Int and is widened when added to the Long timestamp.
     */
    private const val THRESHOLD_NANOS = 1000 * 1000 * 1000

    /**
     * 指定したURLへのリクエストが、直前のリクエストから短時間で再び発生したかを監視し、
     * 連続リクエストとみなされる場合はログ出力とスタックトレースの保存を行う。
     * URLが変わった時点で、保存した内容をCrashlyticsに記録する。
     *
     * @param url リクエスト対象のURL
     * @param ua User-Agent情報
     */
    @JvmStatic
    fun checkConsecutiveUrlRequestForJava(url: String?, ua: String) {
        url?.let { checkConsecutiveUrlRequest(it, ua) }
    }
    private fun checkConsecutiveUrlRequest(url: String, ua: String) {
        val duration: Long = System.nanoTime()
        // The window runs from the previous request, not the first one. So A at 0s, 0.5s and 1.0s
        // gives a count of 2.
        if (url == state.preRequestUrl && duration < (state.preRequestTime + THRESHOLD_NANOS)) {
            state.blockedRequestCount++
            saveStackTraceAndSetupReport(url, state.blockedRequestCount, ua)
        } else {
            // The same URL after more than a second neither counts nor reports. Only a change of
            // URL flushes the count.
            if(url != state.preRequestUrl) {
                recordCrashlyticsLog()
            }
        }
        // These are updated on every call, so the next gap is measured from this request.
        state.preRequestUrl = url
        state.preRequestTime = duration
    }

    /**
     * Crashlyticsへのログ記録と内部状態のリセットを行う。
     */
    @JvmStatic
    fun recordCrashlyticsLog(){
        if (state.blockedRequestCount > 0) {
            FirebaseCrashlytics.getInstance().setCustomKey("access_count", state.blockedRequestCount)
            FirebaseCrashlytics.getInstance().setCustomKey("url", state.preRequestUrl)
            val exception = AppException()
            // The exception carries the trace saved at the first repeat rather than this call
            // site, so the report shows the repeating caller.
            exception.stackTrace = state.stackTraceElement.toTypedArray()
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
        // The reset runs even when there was nothing to report.
        initialize()
    }
    private fun initialize(){
        state.preRequestUrl = ""
        state.preRequestTime = 0L
        state.blockedRequestCount = 0
        state.stackTraceElement = listOf()
    }

    /**
     * 連続アクセス発生時のログ出力とスタックトレースの保存を行う。
     * 初回の連続アクセス時のみスタックトレースを保存する。
     * @param preRequestUrl 連続して呼ばれた時のURL
     * @param preRequestCount 連続して呼ばれた回数
     * @param ua UserAgentの文字列
     */
    private fun saveStackTraceAndSetupReport(preRequestUrl: String, preRequestCount: Int, ua: String){
        val duration = System.nanoTime()
        // State is updated only after this returns, so subtracting the stored time gives the gap
        // from the previous request. Dividing by 1,000,000 turns it into milliseconds.
        DebugLog.log("url: $preRequestUrl | \u30ea\u30af\u30a8\u30b9\u30c8\u56de\u6570: ${preRequestCount} | time diff: ${(duration - state.preRequestTime)/(1000*1000)}ms | UA: ${ua}")
        // Only the first repeat captures a trace, until initialize clears it.
        if(state.stackTraceElement.isEmpty()) {
            val currentThread = Thread.currentThread()
            val stackTrace = currentThread.stackTrace
            state.stackTraceElement = stackTrace.toList()
        }
    }
}
