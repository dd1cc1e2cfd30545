/*
 * Concrete menu bar that inflates a custom view, hands it to the popup helper, and collects its
 * buttons and labels into buttonViews in action-number order. It also adds two floating buttons
 * and a horizontal progress bar to the container around that view. initMenuItems must run first:
 * it builds the views and then lets the base class pair action numbers with buttons. refresh then
 * hides everything, restores the title and margins, and shows only the views whose numbers the
 * callback lists. Disabled views are greyed, and their original backgrounds are remembered in
 * savedBackgrounds.
 */
package app.menu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import popup.ThemeHelper;

import app.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;

import jp.telbevo.reader.shelf.ShelfLayoutInfo;

public class MenuBarView extends BaseMenuBar {

    private final int unsetIndex;
    private final int unsetSize;
    /**
     * Holds each view's background from the moment it was first disabled, so repeated refreshes
     * while it stays disabled do not overwrite it with the grey fill. Entries are removed when a
     * background is restored.
     */
    private final HashMap<View, Drawable> savedBackgrounds = new HashMap<View, Drawable>();

    /**
     * Only stores the activity and a layout helper. No views exist until initMenuItems runs.
     */
    protected MenuBarView(Activity activity) {
        this.unsetIndex = -1;
        this.unsetSize = -2;
        this.activity = activity;
        this.shelfHelper = new ShelfLayoutInfo(activity);
    }


    /**
     * Both floating buttons go through addFloatingButton, which reuses an existing view with the
     * same id. setTopButtonVisible and setBottomButtonVisible look them up by these ids.
     */
    private void addTopButton() {
        addFloatingButton(2131296352, 2131231076, 2131165840);
    }

    private void addBottomButton() {
        addFloatingButton(2131296353, 2131231061, 2131166045);
    }

    /**
     * Resets the bar to a title-only state so that refresh can re-show just the views the callback
     * lists; without it, views from an earlier item list would stay visible. The title, page and
     * count labels need LinearLayout parameters or the cast throws. popupWindow.update runs even
     * when buttonViews is null, so popupWindow must exist.
     */
    private void applyLeftMargins() {
        // 全部品を非表示にし、タイトルのみ表示する。
        if (this.buttonViews != null) {
            for (int i = 0; i < this.buttonViews.size(); i++) {
                ((View) this.buttonViews.get(i)).setVisibility(View.GONE);
            }
            this.firstButton.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            // 左マージンを32に設定する。
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            // These margins are raw pixels, while the first button's width is converted from
            // iconSize in dp.
            layoutParams.leftMargin = 32;
            titleView.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) pageLabel.getLayoutParams();
            layoutParams2.leftMargin = 32;
            pageLabel.setLayoutParams(layoutParams2);
            layoutParams2 = (LinearLayout.LayoutParams) countLabel.getLayoutParams();
            layoutParams2.leftMargin = 32;
            countLabel.setLayoutParams(layoutParams2);
            this.firstButton.getLayoutParams().width = this.shelfHelper.dpToPx(iconSize);
        }
        this.popupWindow.update(this.activity);
    }

    /**
     * Adds an image button with the given id to the grandparent of rootView, or reuses one already
     * there. resId is its background and dimen2 its top offset. extraButton ends up pointing at
     * the last button added or found.
     */
    private void addFloatingButton(int i, int resId, int dimen2) {

        try {
            ViewGroup parent = (ViewGroup) ((View) this.rootView.getParent()).getParent();
            // Reusing an existing view keeps repeated initMenuItems calls from stacking duplicate
            // buttons.
            if (parent.findViewById(i) != null) {
                this.extraButton = (ImageButton) parent.findViewById(i);
                return;
            }
            // ボタンのサイズ
            int buttonSize = this.activity.getResources().getDimensionPixelSize(2131165841);
            // マージンのサイズ
            int marginSize = this.activity.getResources().getDimensionPixelSize(2131165839);
            // 端末の種類を取得する。
            DeviceUtil.DeviceType deviceType = DeviceUtil.getDeviceType(this.activity);
            // The base margin is widened by device type. Example: a 16 px margin becomes 24 px on
            // a phone and 40 px on a full tablet, and other types keep 16.
            switch (deviceType) {
                case DEVICE_SMART_PHONE:
                    // スマートフォンの場合の処理
                    marginSize = (int) (((float) marginSize) * 1.5f);
                    break;
                case DEVICE_TABLET_FULL:
                    // タブレットの場合の処理
                    marginSize = (int) (((float) marginSize) * 2.5f);
                    break;
                default:
                    // 上記以外の場合の処理
                    break;
            }
            // ボタンの上端の位置
            int bottomPixel = this.activity.getResources().getDimensionPixelSize(dimen2);

            this.extraButton = new ImageButton(this.activity, null);
            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            // topMargin places the button from the top edge.
            layoutParam.gravity = Gravity.RIGHT;
            layoutParam.rightMargin = marginSize;
            layoutParam.topMargin = bottomPixel;
            this.extraButton.setLayoutParams(layoutParam);
            this.extraButton.setBackgroundResource(resId);
            // The listener returns false, so touches fall through to normal button handling
            // without the base class highlight.
            this.extraButton.setOnTouchListener(new View.OnTouchListener() {
                // タッチ
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    return false;
                }
            });
            this.extraButton.setId(i);
            // The button starts hidden; the visibility setters in BaseMenuBar show it.
            this.extraButton.setVisibility(View.GONE);
            parent.addView(this.extraButton);
        }
        // 何もしない。
        catch ( Exception ex ) {
            // Any failure, such as rootView having no parent yet, leaves the button unadded.
            return ;
        }
    }

    /**
     * Must run before super.initMenuItems and before refresh, because both read the fields
     * assigned here.
     */
    private void initViews() {
        // ポップアップを生成し、Viewを設定する。
        this.popupWindow = new ThemeHelper();
        this.popupWindow.init(this.activity);
        // Inflated without a parent and handed to the popup helper through setCustomView. The
        // floating buttons and the progress bar below are only added if it has a parent by then.
        this.rootView = this.activity.getLayoutInflater().inflate(2131492892, null);
        this.rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.popupWindow.setCustomView(this.rootView);
        this.popupWindow.setDisplayOptions(16);
        this.popupWindow.setShowHomeEnabled(false);
        this.popupWindow.setShowTitleEnabled(false);
        // 背景を設定する。
        Drawable backgroundDrawable = ContextCompat.getDrawable(this.activity, 2131230841);
        this.popupWindow.setBackgroundDrawable(backgroundDrawable);
        // ボタン等の部品を取得する。
        this.firstButton = (ImageButton) this.rootView.findViewById(2131296350);
        this.secondButton = (ImageButton) this.rootView.findViewById(2131296359);
        this.thirdButton = (ImageButton) this.rootView.findViewById(2131296354);
        this.fourthButton = (ImageButton) this.rootView.findViewById(2131296372);
        this.fifthButton = (ImageButton) this.rootView.findViewById(2131296367);
        this.sixthButton = (ImageButton) this.rootView.findViewById(2131296347);
        this.seventhButton = (ImageButton) this.rootView.findViewById(2131296363);
        this.eighthButton = (ImageButton) this.rootView.findViewById(2131296361);
        this.ninthButton = (ImageButton) this.rootView.findViewById(2131296355);
        this.tenthButton = (ImageButton) this.rootView.findViewById(2131296348);
        this.eleventhButton = (ImageButton) this.rootView.findViewById(2131296358);
        this.twelfthButton = (ImageButton) this.rootView.findViewById(2131296357);
        // タイトル表示部分
        this.titleView = (TextView) this.rootView.findViewById(2131296375);
        // プログレスバー
        this.progressBar = (ProgressBar) this.rootView.findViewById(2131296366);
        this.leftButton = (ImageButton) this.rootView.findViewById(2131296370);
        this.rightButton = (ImageButton) this.rootView.findViewById(2131296369);
        this.backButton = (ImageButton) this.rootView.findViewById(2131296377);
        this.searchButton = (ImageButton) this.rootView.findViewById(2131296351);

        // ラベル
        this.leftLabel = (TextView) this.rootView.findViewById(2131296365);
        this.centerLabel = (TextView) this.rootView.findViewById(2131296349);
        this.pageLabel = (TextView) this.rootView.findViewById(2131296345);
        this.countLabel = (TextView) this.rootView.findViewById(2131296346);
        this.spacerView = (TextView) this.rootView.findViewById(2131296368);
        this.rightLabel = (TextView) this.rootView.findViewById(2131296364);
        this.bookmarkButton = (ImageButton) this.rootView.findViewById(2131296376);
        this.shareButton = (ImageButton) this.rootView.findViewById(2131296362);
        this.settingsButton = (ImageButton) this.rootView.findViewById(2131296374);
        this.menuButton = (ImageButton) this.rootView.findViewById(2131296373);
        this.moreButton = (ImageButton) this.rootView.findViewById(2131296371);

        // 右上と右下のボタンを追加する。
        addTopButton();
        addBottomButton();


        // 余白の設定をする。
        int largeMargin = (int) this.activity.getResources().getDimension(2131165269);
        int smallMarginLeft = (int) this.activity.getResources().getDimension(2131165270);
        int smallMarginRight = (int) this.activity.getResources().getDimension(2131165271);
        setTextMargins(this.leftLabel, largeMargin, smallMarginLeft);
        setTextMargins(this.centerLabel, largeMargin, smallMarginRight);
        setTextMargins(this.rightLabel, largeMargin, smallMarginRight);
        try {
            // 親Viewにプログレスバーを加える。
            if (this.loadingBar == null && this.rootView.getParent() != null) {
                View parentView = (View) this.rootView.getParent();
                if (parentView.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) parentView.getParent();
                    if (parent.findViewById(2131297388) != null) {
                        parent.removeView(parent.findViewById(2131297388));
                    }
                    // プログレスバーの設定をする。
                    this.loadingBar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal);
                    // Full width, with the height taken from a dimension resource, pinned to the
                    // bottom with a bottom margin.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, this.activity.getResources().getDimensionPixelSize(2131165267));
                    params.gravity = Gravity.BOTTOM;
                    params.bottomMargin = (int) this.activity.getResources().getDimension(2131165268);
                    this.loadingBar.setLayoutParams(params);
                    this.loadingBar.setProgressDrawable(ContextCompat.getDrawable(this.activity, 2131230866));
                    // 初期状態では非表示に設定する。
                    this.loadingBar.setVisibility(View.INVISIBLE);
                    this.loadingBar.setId(2131297388);
                    parent.addView(this.loadingBar);
                }
            }
        }
        // 何もしない
        catch ( Exception ex) { }
        // ボタンリストを生成し各部品を登録する。リストの位置がコールバックに渡す番号になる。
        this.buttonViews = new ArrayList();
        // Index map used by refresh and onClick: 0 secondButton, 1 titleView, 2 progressBar, 3 to
        // 12 thirdButton to twelfthButton, 13 firstButton, 14 to 17 the left, right, back and
        // search buttons, 18 to 22 the labels and spacer, 23 bookmark, 24 share, 25 countLabel, 26
        // settings, 27 menu, 28 more.
        this.buttonViews.add(this.secondButton);
        this.buttonViews.add(this.titleView);
        this.buttonViews.add(this.progressBar);
        this.buttonViews.add(this.thirdButton);
        this.buttonViews.add(this.fourthButton);
        this.buttonViews.add(this.fifthButton);
        this.buttonViews.add(this.sixthButton);
        this.buttonViews.add(this.seventhButton);
        this.buttonViews.add(this.eighthButton);
        this.buttonViews.add(this.ninthButton);
        this.buttonViews.add(this.tenthButton);
        this.buttonViews.add(this.eleventhButton);
        this.buttonViews.add(this.twelfthButton);
        this.buttonViews.add(this.firstButton);
        this.buttonViews.add(this.leftButton);
        this.buttonViews.add(this.rightButton);
        this.buttonViews.add(this.backButton);
        this.buttonViews.add(this.searchButton);
        // ラベル
        this.buttonViews.add(this.leftLabel);
        this.buttonViews.add(this.centerLabel);
        this.buttonViews.add(this.pageLabel);
        this.buttonViews.add(this.spacerView);
        this.buttonViews.add(this.rightLabel);
        this.buttonViews.add(this.bookmarkButton);
        this.buttonViews.add(this.shareButton);
        this.buttonViews.add(this.countLabel);
        this.buttonViews.add(this.settingsButton);
        this.buttonViews.add(this.menuButton);
        this.buttonViews.add(this.moreButton);
    }

    /**
     * Sets the left margin to size and the right margin to position, keeping top and bottom. A
     * view whose parameters cannot hold margins is left unchanged.
     */
    private void setTextMargins(TextView textView, int size, int position) {
        // textViewがnullなら即戻る。
        if (textView == null) {
            return;
        }
        // 現在のレイアウトを取得する。
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        if (layoutParams != null) {
            try {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
                // 上下の余白はそのままにする。
                params.setMargins(size, params.topMargin, position, params.bottomMargin);
                // 適用する。
                textView.setLayoutParams(params);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Order matters: initViews assigns the button fields that super.initMenuItems copies into
     * menuItems, and the reverse order would give every entry a null button.
     */
    @Override
    public void initMenuItems() {
        // 不要な部品を非表示に設定する。
        if (this.activity.findViewById(2131296378) != null) {
            // These two views are looked up in the activity, not in rootView, and are hidden only
            // if present.
            this.activity.findViewById(2131296378).setVisibility(View.GONE);
        }
        if (this.activity.findViewById(2131296356) != null) {
            this.activity.findViewById(2131296356).setVisibility(View.GONE);
        }
        // ボタン等の部品を登録する。
        initViews();
        // 親クラスのメソッドを呼び出す。
        super.initMenuItems();
    }

    @Override
    public void refresh() {
        // アクションバーに表示するメニューの設定を行う。

        applyLeftMargins();
        // With no callback, only the reset above happens, leaving just the title visible.
        if (this.callback != null) {
            if (this.titleView != null) {
                this.titleView.setText(this.callback.getTitle());
            }
            // The bottom floating button is hidden on each refresh, and updateTitle is what shows
            // it again.
            setBottomButtonVisible(false);
            ArrayList<MenuItemState> stateList = new ArrayList();
            ArrayList<MenuItemState> itemList = this.callback.getItems();
            if (this.buttonViews != null) {
                // Each item's id is used directly as an index into buttonViews, so ids must lie
                // between 0 and 28.
                for (int i = 0; i < itemList.size(); i++) {
                    View v = (View) this.buttonViews.get(itemList.get(i).getId());
                    int id = itemList.get(i).getId();
                    // Only these numbers become bar views: 0, 1, 13, 18 to 22, 24 and 25. The rest
                    // belong to the options menu built by populateMenu and stay hidden here.
                    if (id == 0 || id == 1 || id == 13 || (id == 24 || id == 25) || (id >= 18 && id <= 22)) {
                        v.setVisibility(View.VISIBLE);
                        // 使用不可の場合はグレーにする。
                        if (!itemList.get(i).isEnabled()) {
                            // The original background is captured only once, before the grey fill
                            // replaces it. Disabled views get no click listener in this pass.
                            if (!this.savedBackgrounds.containsKey(v)) {
                                this.savedBackgrounds.put(v, v.getBackground());
                            }
                            ((View) this.buttonViews.get(itemList.get(i).getId())).setEnabled(false);
                            ((View) this.buttonViews.get(itemList.get(i).getId())).setBackground(new ColorDrawable(Color.GRAY));
                        } else {
                            v.setEnabled(true);
                            int id_item = itemList.get(i).getId();
                            // Labels 18, 19, 21 and 22 get their saved background back when
                            // re-enabled. Every other shown view becomes transparent.
                            if (id_item == 19 || id_item == 18 || (id_item == 21 || id_item == 22)) {
                                // 使用不可時に保存した背景があれば元に戻す。
                                if (this.savedBackgrounds.containsKey(v)) {
                                    v.setBackground(this.savedBackgrounds.remove(v));
                                }
                            } else {
                                // 背景なしの透明に変更する。
                                v.setBackgroundColor(0);
                            }
                            // 最後にリスナーをセットする。
                            v.setOnClickListener(this);
                        }

                    }
                }
            }
        }
    }
}
