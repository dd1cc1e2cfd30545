package jp.telbevo.reader.shelf.thumbnail;

import android.graphics.Bitmap;

/**
 * 保持する絵
 *
 */
class BitmapHolder {

    /** ビットマップイメージ */
    private final Bitmap bitmap;

    /** 世代ID */
    private final int generationId;

    /**
     * コンストラクタ
     * @param bitmap イメージ
     */
    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
        // bitmap must not be null. The generation ID captured here lets isStale detect later pixel
        // changes.
        this.generationId = bitmap.getGenerationId();
    }

    /**
     * イメージを返す
     * @return イメージ
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 保持後にビットマップが変更されたか
     * @return 変更されていればtrue
     */
    public boolean isStale() {
        return generationId != bitmap.getGenerationId();
    }
}
