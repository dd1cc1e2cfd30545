/*
 * Callback receiving a view's changed left, top, right and bottom bounds.
 */
package jp.telbevo.reader.shelf.thumbnail;

import android.view.View;

public interface ThumbnailBoundsListener {

    void onBoundsChanged(View v, int left, int top, int right, int bottom);

}
