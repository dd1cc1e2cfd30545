/*
 * Lets pluggable code build the viewer's menu. An implementer defines its items (this step may
 * throw DrmException), shows the menu, reports whether it is enabled, and rewrites items from a
 * list of page menu strings.
 */
package app.dravozo;

import app.exception.DrmException;

import android.content.Context;

import java.util.ArrayList;

import jp.telbevo.reader.viewer.ViewerContents;

public interface ViewerMenuHook {

    /**
     * Menuに項目を定義する
     */
    boolean prepareMenu(Context activity, ViewerContents viewerContents) throws DrmException;

    /**
     * メニューを表示状態にする
     */
    void showMenu(Context activity, ViewerContents viewerContents);

    /**
     * Menuが有効か判定
     */
    boolean isMenuEnabled(Context activity, ViewerContents viewerContents);

    /**
     * Menuアイテムの書き換え
     */
    void updateMenu(Context activity, ViewerContents viewerContents, ArrayList<String> pageMenuList);
}
