package jp.telbevo.reader.common.enumeration

/**
 * ビルドフレーバーの種類
 * @property flavorEnv ビルド環境
 */
enum class BuildFlavor(val flavorEnv: String) {
    DEV("dev"),
    MOCK("mock"),
    HONTEN_PROD("honten-prod"),
    DOCOMO_PROD("docomo-prod");

    /**
     * of() throws NoSuchElementException when no flavorEnv matches. isProd is true only for the
     * two *_PROD entries.
     */
    companion object {
        /**
         * ビルドフレーバーを取得します
         *
         * @param flavorEnv フレーバーのString値
         * @return ビルドフレーバー
         */
        @JvmStatic
        fun of(flavorEnv: String): BuildFlavor =
            values().first { it.flavorEnv == flavorEnv }
    }

    /**
     * ビルドフレーバーが本番環境かどうかを返します
     *
     * @return [Boolean] ビルドフレーバーが本番環境の場合はtrue。
     */
    val isProd: Boolean
        get() = BuildFlavor.HONTEN_PROD == this ||
                BuildFlavor.DOCOMO_PROD == this
}
