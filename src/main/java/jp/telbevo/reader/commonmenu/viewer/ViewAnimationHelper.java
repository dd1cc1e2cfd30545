/*
 * Runs combined fade and slide animations on two groups of views, numbered 0 and 1.
 * addAnimatedView appends a view and its AnimationParams to the group's two parallel lists.
 * startAnimations walks both lists of one group together and starts a 300 ms alpha-plus-translate
 * set on each view. When a view's alpha part ends, the view and its group are reported to the
 * listener; nothing is ever removed, so starting a group again animates every view added to it so
 * far.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import app.access.AnimationParams;
import app.viewer.OnViewAnimationListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * アニメーション用Viewグループ管理クラス.
 *
 */
public class ViewAnimationHelper {

    /**
     * コンストラクタ.
     * @param listener アニメーション終了時コールバックリスナー
     */
    public ViewAnimationHelper(final OnViewAnimationListener listener) {
        // Each group keeps views and params in separate lists, which stay the same length because
        // addAnimatedView always adds to both.
        this.firstGroupViews = new ArrayList();
        this.secondGroupViews = new ArrayList();
        this.firstGroupParams = new ArrayList();
        this.secondGroupParams = new ArrayList();
        this.listener = listener;
    }

    /**
     * アニメーション終了を通知する.
     * @param target アニメーション終了Viewインスタンス
     * @param group グループIndex
     */
    private void dispatchAnimationEnd(final View target, final int group) {
        // The listener may be null, in which case ends are not reported.
        if (this.listener != null) {
            this.listener.onAnimation(target, group);
        }
    }

    /**
     * アニメーション対処のViewを追加する.
     * @param group グループIndex
     * @param view 追加View
     * @param params アニメーションパラメータ
     */
    public void addAnimatedView(final int group, final View view, final AnimationParams params) {
        // Only groups 0 and 1 are kept; any other index drops the view silently.
        switch (group) {
            case 0:
                this.firstGroupViews.add(view);
                this.firstGroupParams.add(params);
                break;
            case 1:
                this.secondGroupViews.add(view);
                this.secondGroupParams.add(params);
                break;
            default:
                break;
        }
    }

    /**
     * アニメーションを開始する.
     * @param group アニメーション開始をさせるViewのGroupIndex
     */
    public void startAnimations(final int group) {
        Iterator views;
        Iterator values;

        switch (group) {
            case 0:
                views = this.firstGroupViews.iterator();
                values = this.firstGroupParams.iterator();
                break;
            case 1:
                views = this.secondGroupViews.iterator();
                values = this.secondGroupParams.iterator();
                break;
            default:
                // Any other index starts nothing.
                return;
            }

        // The views iterator drives the loop, and values.next stays in step because both lists
        // have equal length.
        while (views.hasNext()) {
            View view = (View) views.next();
            AnimationParams params = (AnimationParams) values.next();

            // Opacity goes from the params' start alpha to its end alpha.
            Animation alphaAnimation = new AlphaAnimation(params.getFromAlpha(), params.getToAlpha());

            // Animation終了コールバックリスナーの登録
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // view and group are captured per iteration, so each callback reports its own
                    // view.
                    dispatchAnimationEnd(view, group);
                }

            });

            // The offsets are pixel amounts relative to the view's laid-out position.
            Animation translateAnimation = new TranslateAnimation(
                    params.getFromX(), params.getToX(), params.getFromY(), params.getToY());

            // Passing true makes both children share the set's interpolator.
            AnimationSet animationSet = new AnimationSet(true);

            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(translateAnimation);
            // The set passes its duration to both children, so the alpha end callback fires as the
            // slide finishes, 300 ms after the start.
            animationSet.setDuration(300L);

            // View animations change only how the view is drawn; without fillAfter, the view
            // returns to its normal look when the set ends.
            view.startAnimation(animationSet);
        }
    }

    //----------------------------------------------------
    private ArrayList firstGroupViews = null;
    private ArrayList secondGroupViews = null;

    private ArrayList firstGroupParams = null;
    private ArrayList secondGroupParams = null;

    /**
     * Fixed at construction and may be null.
     */
    private final OnViewAnimationListener listener;

}
