package jp.telbevo.reader.common.enumeration

/**
 * コンテンツの表示形式の種類
 * @property formatType コンテンツ形式
 */
enum class ContentFormat(val formatType: Int) {
    DOTBOOK(1),
    XMDF(6),
    EPUB_FXL_BW(7),
    EPUB_FXL(8),
    EPUB_OMF(9),
    EPUB_AEF_BW(10),
    EPUB_AEF(11),
    UNDEFINED(0); //未定義

    /**
     * of() never throws. null and unlisted codes such as 2 map to UNDEFINED, as does 0 itself.
     */
    companion object {
        /**
         * コンテンツ形式 (integer型)から [ContentFormat] を取得します。
         *
         * @param integer コンテンツ形式 (integer型)
         * @return コンテンツ形式に対応する ContentFormat
         */
        @JvmStatic
        fun of(integer: Int?): ContentFormat =
            values().find { it.formatType == integer }
                ?: UNDEFINED
    }
}
