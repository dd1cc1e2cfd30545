package jp.telbevo.reader.common.enumeration

import android.os.Build
import androidx.annotation.StringRes
import jp.telbevo.reader.R

/**
 * 通知設定チャンネルの種類
 * @property channelId チャンネルID
 * @property nameResId 名前のリソースID
 * @property importance 重要度
 * @property descriptionResId 説明のリソースID
 * @property minApiLevel 最小SDKバージョン
 */
enum class NotificationChannelType(
    val channelId: String,
    @StringRes
    val nameResId: Int,
    val importance: Int,
    @StringRes
    val descriptionResId: Int? = null,
    val minApiLevel: Int? = null
) {
    // ダウンロード完了のプッシュを表示するチャンネル
    DOWNLOAD_COMPLETED(
        channelId = "Dl_Local_Push_Channel_Id",
        nameResId = R.string.dl_local_retain_notification,
        importance = android.app.NotificationManager.IMPORTANCE_DEFAULT,
    ),

    // ダウンロード開始のプッシュを表示するチャンネル
    DOWNLOAD_STARTED(
        channelId = "started_download_channel",
        nameResId = 2131886739,
        importance = android.app.NotificationManager.IMPORTANCE_LOW,
        minApiLevel = Build.VERSION_CODES.VANILLA_ICE_CREAM
    ),
}
