/*
 * Decides whether moving between two URLs switches between the image viewer and the text viewer,
 * so the caller knows to reload. The companion reads the viewer path from a resource bundle once
 * and derives the image-viewer prefix from it. getTriggerType classifies both URLs with
 * isImageViewer and returns NONE unless both classify and they differ.
 */
package jp.telbevo.reader.util.web

import android.net.Uri
import java.util.ResourceBundle

/**
 * B-in-B のURL遷移を検出し、リロードが必要かどうかを判定するユーティリティ
 *
 */
class BinBUrlCorrector {
    companion object {
        private val B_VIEWER_URL_PART: String
        private const val IMAGE_VIEWER_ID = "/s" // 画像ビューアのID
        private val IMAGE_VIEWER_PATH_PREFIX: String

        init {
            // リソースからビューアのURLパスを取得して設定する。
            val resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources")
            // removePrefix strips one leading slash, so the value gives the same path with or
            // without it. A missing bundle or key throws during this static setup.
            B_VIEWER_URL_PART = "/${resourceBundle.getString("dravozo").removePrefix("/")}"
            // 画像ビューアの完全なパスプレフィックスを定数として定義
            IMAGE_VIEWER_PATH_PREFIX = "$B_VIEWER_URL_PART$IMAGE_VIEWER_ID"
        }
    }

    /**
     * リロード処理の種類を表す列挙型
     */
    enum class ReloadTriggerType {
        /** リロードを実行しない */
        NONE,

        /** テキストビューアから画像ビューアへ遷移する場合 */
        TO_IMAGE_VIEWER,

        /** 画像ビューアからテキストビューアへ遷移する場合 */
        TO_TEXT_VIEWER
    }

    /**
     * 指定されたURLが画像ビューアのものか判定します。
     *
     * @param url 判定対象のURL
     * @return 画像ビューアならtrue、テキストビューアならfalse、判定できない場合はnullを返します。
     */
    private fun isImageViewer(url: String): Boolean? = runCatching {
        // Only the path is compared, so the query and fragment are ignored. A URL with no path
        // gives null, and so does any exception, which runCatching catches.
        val path = Uri.parse(url).path ?: return@runCatching null

        // 画像ビューアのパス（プレフィックスと一致、またはその配下）か判定
        if (path == IMAGE_VIEWER_PATH_PREFIX || path.startsWith("$IMAGE_VIEWER_PATH_PREFIX/")) {
            // The image prefix lies under the viewer path, so it must be tested first. For
            // example, if the viewer path were /v, then /v/s/1 is image, /v/sx is text and /x is
            // null.
            true
        } else if (path == B_VIEWER_URL_PART || path.startsWith("$B_VIEWER_URL_PART/")) {
            // テキストビューアのパス（ビューアのパスと一致、またはその配下）か判定
            false
        } else {
            // ビューアのURLとして予期しない形式の場合は判定不能(null)とする
            null
        }
    }.getOrNull()

    /**
     * 遷移元と遷移先のURLからリロードが必要かどうかを判定します。
     *
     * @param fromUrl 遷移元のURL
     * @param toUrl 遷移先のURL
     * @return [ReloadTriggerType]を返します。
     */
    fun getTriggerType(fromUrl: String?, toUrl: String?): ReloadTriggerType {
        if (fromUrl == null || toUrl == null) {
            return ReloadTriggerType.NONE
        }

        val isFromImageViewer = isImageViewer(fromUrl)
        val isToImageViewer = isImageViewer(toUrl)

        // どちらか一方でもURLのタイプ判定に失敗した場合は、リロードを実行しない
        if (isFromImageViewer == null || isToImageViewer == null) {
            return ReloadTriggerType.NONE
        }

        // For example, a text page followed by an image page gives (false, true), which is
        // TO_IMAGE_VIEWER. Image to image falls through to NONE.
        return when (isFromImageViewer to isToImageViewer) {
            // テキストビューア -> 画像ビューア への遷移
            false to true -> ReloadTriggerType.TO_IMAGE_VIEWER
            // 画像ビューア -> テキストビューア への遷移
            true to false -> ReloadTriggerType.TO_TEXT_VIEWER
            // 同じ種類のビューア間の遷移ではリロード不要
            else -> ReloadTriggerType.NONE
        }
    }
}
