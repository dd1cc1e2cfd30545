/*
 * Checks whether a service is currently running in the foreground with a given service type.
 */
package jp.telbevo.reader.service.common

import android.app.Service
import android.os.Build

/**
 * サービスに関連するユーティリティ機能を提供する
 */
object ServiceUtils {

    /**
     * 指定したフォアグラウンドサービスが有効であるかを判定する
     *
     * @return true:有効である false:有効ではない
     */
    @JvmStatic
    fun isSpecificForegroundServiceRunning(
        service: Service,
        serviceType: Int
    ): Boolean {
        // Below Q this returns false; otherwise any bit shared with the mask counts as a match.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                (service.foregroundServiceType and serviceType) != 0)
    }
}
