/*
 * Holds a SyncRecord and a ViewerBaseControl, and builds a click listener that asks the control to
 * jump to the record when both are set. The listener reads the fields at click time, so setters
 * called after createClickListener still take effect. getClickListener returns null until
 * createClickListener has run.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.view.View;

import app.model.SyncRecord;
import app.viewer.ViewerBaseControl;

/**
 * しおり・メモ操作イベント
 */
public class CommonMenuActions
{
    private SyncRecord      listener = null;
    private View.OnClickListener clickListener = null;
    private ViewerBaseControl actionHandler = null;

    /**
     * 同期レコード設定
     */
    public void setListener( SyncRecord listener )
    {
        this.listener = listener;
    }

    public SyncRecord getSyncRecord()
    {
        return listener;
    }

    /**
     * 同期レコード移動処理を実装
     */
    public View.OnClickListener createClickListener()
    {
        // Each call replaces the stored listener, so getClickListener returns only the most
        // recently created one.
        clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click before both fields are set does nothing.
                if( ( listener != null ) && ( actionHandler != null ) )
                {
                    actionHandler.jumpToPosition( listener );
                }
            }
        };

        return clickListener;
    }

    public View.OnClickListener getClickListener()
    {
        return clickListener;
    }

    public void setActionHandler( ViewerBaseControl actionHandler )
    {
        this.actionHandler = actionHandler;
    }
}
