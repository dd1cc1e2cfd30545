/*
 * Builds the viewer's two popup menus, one for bookmarks and one for text range selection. Each is
 * inflated from a tablet or phone layout, chosen by screen size. Each of its four buttons then
 * sends a fixed integer operation code to the caller's listener and hides the popup. The returned
 * view has no parent, and showing it is left to the caller.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.telbevo.reader.R;

import app.util.DeviceUtil;

/**
 * ビューア要素共通メニューファクトリ
 */
public abstract class CommonMenuFactory
{
    /**
     * しおりメニューを生成
     */
    public static View createMarkerSelectMenu( Context context, final MarkerSelectListener listener )
    {
        View roView = null;

        LayoutInflater inflater = LayoutInflater.from( context );
        // Large screens get the tablet layout; both layouts must contain the four button ids
        // looked up below, or findViewById returns null.
        if( true == DeviceUtil.isLargeScreen( context ) )
        {
            roView = inflater.inflate( R.layout.popup_marker_tablet, null );
        }
        else
        {
            roView = inflater.inflate( R.layout.popup_marker, null );
        }

        // The layout is inflated with a null parent, so it carries no layout params of its own;
        // wrap-content params are set so the popup is sized by its content.
        roView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Final copy so every anonymous click listener can hide the same root view.
        final View popup = roView;

        // しおりの「色選択のみ」ボタンにイベントを設定
        Button btn = ( Button )roView.findViewById( R.id.marker_color );
        btn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (( listener != null )) {
                    // The color-only button sends code 3. The listener tells the buttons apart
                    // only by this number.
                    listener.onMarkerSelectFunc( 3 );
                }

                // The popup is hidden after the callback, and it is hidden even when no listener
                // was given.
                popup.setVisibility( View.GONE );
            }
        } );

        // しおりの「メモ入力のみ」ボタンにイベントを設定
        btn = ( Button )roView.findViewById( R.id.marker_memo );
        btn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (( listener != null )) {
                    // The memo-only button sends code 1.
                    listener.onMarkerSelectFunc( 1 );
                }

                popup.setVisibility( View.GONE );
            }
        } );

        // しおりの「色変更+メモ編集」ボタンにイベントを設定
        btn = ( Button )roView.findViewById( R.id.marker_color_memo );
        btn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (( listener != null )) {
                    // The color-and-memo button sends code 2.
                    listener.onMarkerSelectFunc( 2 );
                }

                popup.setVisibility( View.GONE );
            }
        } );

        // しおりの「削除」ボタンにイベントを設定
        btn = ( Button )roView.findViewById( R.id.marker_delete );
        btn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (( listener != null )) {
                    // The delete button sends code 4.
                    listener.onMarkerSelectFunc( 4 );
                }

                popup.setVisibility( View.GONE );
            }
        } );

        return roView;
    }

    /**
     * 範囲選択メニューを生成
     */
    public static View createCharSelectMenu( Context context, final CharSelectListener listener )
    {
        View roView = null;

        LayoutInflater inflater = LayoutInflater.from( context );
        if( true == DeviceUtil.isLargeScreen(context ) )
        {
            roView = inflater.inflate( R.layout.popup_char_select_tablet, null );
        }
        else
        {
            roView = inflater.inflate( R.layout.popup_char_select, null );
        }

        roView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final View popup = roView;

        // 範囲選択の「色付け」ボタンにイベントを設定
        Button btn = ( Button )roView.findViewById(R.id.char_color);
        btn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (( listener != null )) {
                    // The range menu has its own numbering: the coloring button sends code 1. The
                    // same number means a different action here than in the bookmark menu, so a
                    // listener must know which menu it serves.
                    listener.onCharSelectFunc( 1 );
                }

                popup.setVisibility( View.GONE );
            }
        } );

        // 範囲選択の「範囲選択」ボタンにイベントを設定
        btn = ( Button )roView.findViewById( R.id.char_select );
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (( listener != null )) {
                    // The range-select button sends code 2.
                    listener.onCharSelectFunc( 2 );
                }

                popup.setVisibility( View.GONE );
            }
        } );

        // 範囲選択の「コピー」ボタンにイベントを設定
        btn = ( Button )roView.findViewById( R.id.char_copy );
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (( listener != null )) {
                    // The copy button sends code 3.
                    listener.onCharSelectFunc( 3 );
                }

                popup.setVisibility( View.GONE );
            }
        } );

        // 範囲選択の「解除」ボタンにイベントを設定
        btn = ( Button )roView.findViewById( R.id.char_cancel );
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (( listener != null )) {
                    // The cancel button sends code 4.
                    listener.onCharSelectFunc( 4 );
                }

                popup.setVisibility( View.GONE );
            }
        } );

        // Returned detached and visible; each button click sets it to GONE, so reusing it requires
        // making it visible again.
        return roView;
    }

    /**
     * しおり選択リスナー
     */
    public interface MarkerSelectListener
    {
        /**
         * しおり選択メニュー押下イベント
         */
        public void onMarkerSelectFunc( int operation );
    }

    /**
     * 範囲選択リスナー
     */
    public interface CharSelectListener
    {
        /**
         * 範囲選択メニュー押下イベント
         */
        public void onCharSelectFunc( int operation );
    }
}
