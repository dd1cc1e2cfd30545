/*
 * Maps a string to a viewer restart behaviour, falling back to DEFAULT when no constant matches.
 */
package jp.telbevo.reader.common.enumeration

/**ビューアの再起動に関する挙動の種類
 *
 */
enum class RestartMode {
    DEFAULT,        // 再起動(初期値)
    RESTART,        // 再起動
    NO_RESTART;     // 再起動しない

    companion object {
        /**
         * 引数の文字列から[RestartMode]enumを取得して返します
         * 該当するものがない場合は[DEFAULT]を返します
         *
         * @param restartViewer 文字列
         * @return [RestartMode]enum
         */
        @JvmStatic
        fun of(restartViewer: String): RestartMode =
            try {
                // valueOf needs the exact constant name with matching case, so "restart" throws
                // and yields DEFAULT.
                RestartMode.valueOf(restartViewer)
            } catch (e: IllegalArgumentException) {
                DEFAULT
            }
    }
}
