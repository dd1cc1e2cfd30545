/*
 * Abstract FrameLayout base for the viewer's common menus. It logs the start of initialization and
 * keeps the creating Activity in a protected field for subclasses.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.app.Activity;
import android.widget.FrameLayout;

import app.util.LogUtil2;

/**
 * ビューア要素共通メニュー
 */
public abstract class CommonMenuBase extends FrameLayout
{
    protected Activity  activity = null;

    /**
     * メニュー生成
     */
    public CommonMenuBase( Activity activity )
    {
        super( activity );
        LogUtil2.logDebug( "## viewer common menu init start." );

        this.activity = activity;
    }
}
