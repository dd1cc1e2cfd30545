/*
 * Builds and runs the viewer's settings panel, a scrollable set of spinners, font-size buttons
 * with a position indicator, and margin image buttons, each preset from the stored viewer
 * preferences when the panel is built. The constructor inflates one of four layouts, by device
 * type and font-selection mode, and fills every control. Callers then attach their listeners
 * through the set*Listener methods. Clicks come back through updateFontSizeButtons and
 * selectMarginButton, which pass the chosen FontSize or MarginSize to a CharSettingAccess. show
 * and hide bracket the panel's visible time so that a change of reading direction made meanwhile
 * can be reported when it closes.
 */
package jp.telbevo.reader.commonmenu.viewer;

import app.preference.FontPreference;
import app.preference.ViewerPreference;
import app.access.CharSettingAccess;
import app.shelf.BLPreferenceManager;
import app.util.DeviceUtil;
import app.util.DeviceUtil.DeviceType;
import app.util.LogUtil2;
import app.util.ScreenSizeUtil;
import app.util.TukushiFonts;
import app.viewer.ViewerBaseControl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.ResourceBundle;

import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import jp.telbevo.reader.viewer.config.ViewerSettings.ColorMode;
import jp.telbevo.reader.viewer.config.ViewerSettings.Direction;
import jp.telbevo.reader.viewer.config.ViewerSettings.FontSize;
import jp.telbevo.reader.viewer.config.ViewerSettings.MarginSize;
import jp.telbevo.reader.viewer.config.ViewerSettings.Navigation;
import jp.telbevo.reader.viewer.config.ViewerSettings.PageEffect;
import jp.telbevo.reader.viewer.config.ViewerSettings.PageJump;
import jp.telbevo.reader.viewer.config.ViewerSettings.ToggleState;
import jp.telbevo.reader.viewer.config.parts.Indicator;
import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;

/**
 * Settings panel. The constructor fills every control field except fontKindSpinner, which is set
 * only in all-fonts mode, so the set*Listener methods can be called right after construction.
 */
public class ViewerSettingView extends CommonMenuBase {

    private CharSettingAccess changeListener;               //!< CharSettingAccessリスナ(フォントサイズ変更用)
    private Spinner colorThemeSpinner;                      //!< 色テーマ選択用のスピナー
    private Spinner pageEffectSpinner;                      //!< ページ効果選択用のスピナー
    private Spinner bookmarkSpinner;                        //!< ブックマークリスト選択用のスピナー
    private Spinner settingFullScreenSpinner;               //!< フルモード設定
    private Spinner volumeControlSpinner;                   //!< 音量ボタン配置制御用スピナー
    private Spinner tapSpinner;                             //!< タップ配置制御用のスピナー
    private Spinner directionSpinner;                       //!< 方向選択するスピナー
    private Spinner fontKindSpinner;                        //!< フォント選択用のスピナー
    private Button fontSizeMinusButton;                     //!< フォントサイズ縮小ボタン
    private Button fontSizePlusButton;                      //!< フォントサイズ拡大ボタン
    private Indicator fontSizeIndicator;                    //!< フォントサイズインジケータ
    /**
     * Holds the margin ImageButtons that get the click listener: four on a full tablet, three
     * elsewhere.
     */
    private ArrayList marginButtons = new ArrayList();      //!< マージン設定ボタン
    private ImageButton selectedMarginButton;               //!< 選択状態のマージン設定ボタン
    /**
     * Margin button ids in order. The stored margin preference is used as a 0-based index into
     * this array, and selectMarginButton turns a position here into a MarginSize ordinal.
     */
    private int[] marginButtonIds = {                       //!< マージン設定ボタンID
            R.id.setting_margin_1, R.id.setting_margin_2,
            R.id.setting_margin_3, R.id.setting_margin_4,
            R.id.setting_margin_5
    };
    /**
     * Set by show and cleared by hide; read through getDrawSetView.
     */
    private boolean settingDrawn = false;                                                       //!< 設定描画フラグ
    /**
     * Text colour restored on a font-size button when it is enabled again. Disabled buttons use
     * Color.DKGRAY.
     */
    private int enabledTextColor = Color.BLACK;                                                 //!< テキストフォント表示色
    /**
     * Read once from the current book configuration when the view is created. It controls the
     * direction tracking in show and hide and the greying of the direction spinner in onDraw.
     */
    private boolean directionAvailable = AbstractXmdfActivity.getmXmdfUiBase().getBookConfig().directionAvailable;                //!< 縦横切替有効
    private boolean epubMode = AbstractXmdfActivity.getmXmdfUiBase().isEpubAef();                                                 //!< ePubモード
    /**
     * Field initializers run after super(activity) returns, so the inherited activity is usable
     * here. This count is the number of font-size labels and sets the upper limit for the plus
     * button.
     */
    private int fontCount = activity.getResources().getStringArray(R.array.setting_font_size_item_list).length;                   //!< フォントサイズ数

    /**
     * コンストラクタ.
     * @param activity Activity
     */
    public ViewerSettingView(Activity activity) {
        super(activity);

        // In all-fonts mode the panel also offers a font-kind spinner and uses the layouts that
        // contain it.
        boolean allFontMode = TukushiFonts.getSelection() == TukushiFonts.FontSelection.ALL;

        // タブレット判定
        DeviceType deviceType = DeviceUtil.getDeviceType(activity);

        // layoutファイルをInflateして初期Viewを生成
        LayoutInflater inflater = this.activity.getLayoutInflater();
        // Picks the layout. A full tablet gets viewer_setting_xtablet with all fonts, otherwise
        // viewer_setting_tablet. Any other device gets viewer_setting with all fonts, otherwise
        // viewer_setting_phone.
        int lid = 0;
        if (deviceType == DeviceType.DEVICE_TABLET_FULL) {
            lid =  allFontMode ? R.layout.viewer_setting_xtablet : R.layout.viewer_setting_tablet;
        } else {
            lid =  allFontMode ? R.layout.viewer_setting : R.layout.viewer_setting_phone;
        }
        final LinearLayout settingView = (LinearLayout) inflater.inflate(lid, null);

        int dropdown_id = R.layout.simple_spinner_settingdropdown_item;

        if (allFontMode) {
            // Only the all-fonts layouts are expected to hold the font-kind spinner, so it is
            // looked up only in that mode.
            initFontKindSpinner(activity, settingView, dropdown_id);
        }
        initBookmarkSpinner(activity, settingView, dropdown_id);
        initFontSizeButtons(activity, settingView);
        // The tablet flag decides which subset of the margin buttons is wired.
        initMarginButtons(activity, settingView, deviceType == DeviceType.DEVICE_TABLET_FULL);
        initColorThemeSpinner(activity, settingView, dropdown_id);
        initVolumeControlSpinner(activity, settingView, dropdown_id);
        initPageEffectSpinner(activity, settingView, dropdown_id);
        initTapSpinner(activity, settingView, dropdown_id);
        initDirectionSpinner(activity, settingView, dropdown_id);
        initSettingFullScreenSpinner(activity, settingView, dropdown_id);

        // A ViewGroup skips onDraw by default. Clearing this flag makes onDraw run, and onDraw is
        // where the unavailable spinners are greyed out.
        setWillNotDraw(false);

        // スクロールビューにLinearLayoutを入れる
        final ScrollView scView = new ScrollView(activity);
        // Wrapping the inflated layout in a ScrollView lets the whole panel scroll when it is
        // taller than the screen.
        scView.addView(
                settingView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));

        // メインレイアウトはFrameLayout
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        // The ScrollView is centred in this view with wrap-content size.
        this.addView(scView, flp);
    }

    /**
    * 指定IDのスピナーを作成して指定のViewにセットする.
    *
    * @param context コンテキスト
    * @param base_view スピナーをセットするViewを含むView
    * @param spinner_id スピナーID
    * @param item_resource_id 項目リソースID
    * @param current_item 現在選択されている項目
    * @param dropdown_id ドロップダウン時の表示レイアウトID
    * @return スピナーのViewオブジェクト
    */
    private Spinner createSpinner(
            Context context,
            ViewGroup base_view,
            int spinner_id,
            int item_resource_id,
            int current_item,
            int dropdown_id ) {
        // Finds the spinner in the inflated layout and fills a string adapter from the array
        // resource, in resource order. The given current_item is the selected position, so it must
        // be a valid index into that array.
        final Spinner spinner = (Spinner) base_view.findViewById( spinner_id );
        final String[] item = getResources().getStringArray( item_resource_id );
        // The caller's dropdown_id is used as the layout for the closed spinner item, and
        // simple_spinner_item is used as the drop-down row layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( context, dropdown_id );
        adapter.setDropDownViewResource( R.layout.simple_spinner_item );
        for ( int n = 0; n < item.length; n++ ) {
            adapter.add( item[ n ] );
        }
        spinner.setAdapter( adapter );
        // The stored setting is selected before any listener exists; listeners are attached later
        // by the set*Listener methods.
        spinner.setSelection( current_item );
        return spinner;
    }

    /**
     * ブックマーク選択項目用のスピナー初期設定.
     * @param base_view スピナーをセットするViewを含むView
     * @param activity 対象コンテキスト
     * @param dropdown_id ドロップダウン時の表示レイアウトID
     */
    private void initBookmarkSpinner(Context activity, ViewGroup base_view, int dropdown_id) {
        // The initial position comes from the stored bookmark page-jump setting, mapped to 0, 1 or
        // 2 by getCurrentBookmark.
        bookmarkSpinner = createSpinner( activity, base_view, R.id.viewer_setting_bookmark, R.array.setting_bookmark_item_list, getCurrentBookmark(), dropdown_id );
    }

    /**
     * 色テーマ選択項目用のスピナー初期設定.
     * @param base_view スピナーをセットするViewを含むView
     * @param activity 対象コンテキスト
     * @param dropdown_id ドロップダウン時の表示レイアウトID
     */
    private void initColorThemeSpinner(Context activity, ViewGroup base_view, final int dropdown_id) {
        // The colour-mode ordinal is used directly as the spinner position, so the theme array
        // must list the modes in ColorMode order.
        colorThemeSpinner = createSpinner( activity, base_view, R.id.viewer_setting_theme, R.array.setting_theme_item_list, getCurrentColorTheme(), dropdown_id );
    }

    /**
    * @param activity 対象コンテキスト
    * @param base_view スピナーをセットするViewを含むView
    * @param dropdown_id ドロップダウン時の表示レイアウトID
    */
    private void initDirectionSpinner(Context activity, ViewGroup base_view, final int dropdown_id) {
        // getCurrentDirection returns the Direction ordinal minus one, so the first Direction
        // constant has no entry in this list.
        directionSpinner = createSpinner( activity, base_view, R.id.viewer_setting_screen_view, R.array.setting_screen_view_item_list, getCurrentDirection(), dropdown_id );
    }

    /**
    * @param activity 対象コンテキスト
    * @param base_view スピナーをセットするViewを含むView
    * @param dropdown_id ドロップダウン時の表示レイアウトID
    */
    private void initFontKindSpinner(Context activity, ViewGroup base_view, final int dropdown_id) {
        // Position 0 is the Mincho font and 1 is any other font, as decided by getCurrentFontKind.
        fontKindSpinner = createSpinner( activity, base_view, R.id.viewer_setting_font_kind, R.array.setting_font_kind_item_list, getCurrentFontKind(), dropdown_id );
    }

    /**
     * ブックマーク表示状況を取得.
     * @return ブックマーク表示状況 0:先頭ページ 1:最終ページ 2:それ以外
     */
    private int getCurrentBookmark() {
        // ブックマークスピナー項目の取得処理
        String settingStr = activity.getString(R.string.viewer_preference_key_bookmark_default);
        // Parses the stored value as a PageJump constant name and maps it to a spinner position:
        // FIRST_PAGE gives 0, LAST_PAGE gives 1, and any other constant gives 2.
        PageJump pageJump = PageJump.valueOf(BLPreferenceManager
                                                .getInstance()
                                                .getString2(
                                                        settingStr,
                                                        "",
                                                        BLPreferenceManager.PrefFileType.VIEWER_PREFERENCE));
        switch (pageJump) {
            case FIRST_PAGE:
                return 0;
            case LAST_PAGE:
                return 1;
            default:
        }
        return 2;
    }

    /**
     * 色テーマを取得.
     * @return 色テーマの序数
     */
    private int getCurrentColorTheme() {
        String settingStr = activity.getString(R.string.viewer_preference_key_color_mode);
        String prefColorMode = BLPreferenceManager.getInstance().getString2(settingStr, "", BLPreferenceManager.PrefFileType.VIEWER_PREFERENCE);
        // Returns the ordinal of the stored ColorMode name, so a theme stored as the third
        // constant selects position 2.
        return ColorMode.valueOf(prefColorMode).ordinal();
    }

    /**
    * @return 方向取得
    */
    private int getCurrentDirection() {
        String settingStr = activity.getString(R.string.viewer_preference_key_direction_default);
        String prefScreenView = BLPreferenceManager.getInstance().getString2(settingStr, "", BLPreferenceManager.PrefFileType.VIEWER_PREFERENCE);
        Direction screenView = Direction.valueOf(prefScreenView);
        // Subtracting one shifts the ordinals down, so the second Direction constant becomes
        // spinner position 0.
        return screenView.ordinal() - 1;
    }

    /**
     * フォント取得.
     * @return フォントサイズの序数 - 1
     */
    private int getCurrentFont() {
        String settingStr = activity.getString(R.string.viewer_preference_key_font_size);
        String prefFontSize = BLPreferenceManager.getInstance().getString2(settingStr, "", BLPreferenceManager.PrefFileType.VIEWER_PREFERENCE);
        FontSize fontSize = FontSize.valueOf(prefFontSize);
        // The indicator works in positions that are one below the FontSize ordinal. For example, a
        // stored size with ordinal 3 gives position 2, and onMoved adds the one back.
        return fontSize.ordinal() - 1;
    }

    /**
    * @return フォント種類取得
    */
    private int getCurrentFontKind() {
        // Compares the font name in FontPreference with the Mincho name from the resource bundle,
        // which is trimmed before comparing.
        String fontKind = FontPreference.getInstance().getFontName();
        ResourceBundle bundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        String mincho = bundle.getString("TUKUSHI_MINCHO_FONTNAME");
        // 明朝フォントなら0、それ以外は1
        return mincho.trim().equals(fontKind) ? 0 : 1;
    }

    /**
     * ページ効果を取得.
     * @return ページ効果 0:それ以外 1:スライド 2:効果なし
     */
    private int getCurrentPageEffect() {
        String settingStr = activity.getString(R.string.viewer_preference_key_page_effect);
        String prefSliderEffect = BLPreferenceManager.getInstance().getString2(settingStr, "", BLPreferenceManager.PrefFileType.VIEWER_PREFERENCE);
        // Maps the stored PageEffect name to a spinner position: NONE gives 2, SLIDE gives 1, and
        // every other constant gives 0.
        PageEffect pageEffect = PageEffect.valueOf(prefSliderEffect);
        switch (pageEffect) {
            case NONE:
                return 2;
            case SLIDE:
                return 1;
            default:
        }
        return 0;
    }

    /**
     * タップ/ページめくりの動作を取得.
     * @return タップ/ページめくりの動作の序数 - 1
     */
    private int getCurrentTap() {
        String settingStr = activity.getString(R.string.viewer_preference_key_navigation);
        String pref2 = BLPreferenceManager.getInstance().getString2(settingStr, "", BLPreferenceManager.PrefFileType.VIEWER_PREFERENCE);
        final Navigation tapEnable = Navigation.valueOf(pref2);
        // As with direction and font size, the position is the Navigation ordinal minus one.
        return tapEnable.ordinal() - 1;
    }

    /**
    * GetVolumeControl.
    * @return Volume Control
    */
    private int getCurrentVolumeControl() {
    	ViewerPreference vp = ViewerPreference.getInstance();
        // The value from ViewerPreference.getPageNumber is used unchanged as the volume-control
        // spinner position.
        return vp.getPageNumber();
    }
    
    /**
     * フォントサイズボタンの初期設定.
     * @param base_view スピナーをセットするViewを含むView
     * @param activity 対象コンテキスト
     */
    private void initFontSizeButtons(Context activity, ViewGroup base_view) {
        fontSizeMinusButton = (Button) base_view.findViewById(R.id.viewer_setting_font_size_minus);
        fontSizePlusButton = (Button) base_view.findViewById(R.id.viewer_setting_font_size_plus);
        fontSizeIndicator = (Indicator) base_view.findViewById(R.id.viewer_setting_font_size_indicator);
        // The indicator reports its new position here. A non-negative position is turned back into
        // a FontSize by adding one to it, for example position 3 gives values()[4].
        fontSizeIndicator.setOnMovedListener(new Indicator.OnMovedListener() {
            @Override
            public void onMoved(int position) {
                if (position > -1) {
                    if (changeListener != null) {
                        FontSize[] fontSizeData = ViewerSettings.FontSize.values();
                        // The change is sent only if updateFontSizeButtons has armed
                        // changeListener. Clearing it afterwards means each button press sends at
                        // most one size change.
                        changeListener.changeFontChangeSize(fontSizeData[position+1]);
                        changeListener = null;
                    }
                }
            }
        });
        int fontSize = getCurrentFont();
        // Places the indicator on the stored size before any button is pressed.
        fontSizeIndicator.setPosition(fontSize);
    }

    /**
    * フルスクリーンモード設定スピナー
    * @param activity 対象コンテキスト
    * @param base_view スピナーをセットするViewを含むView
    * @param dropdown_id リソースID
    */
    private void initSettingFullScreenSpinner(Context activity, ViewGroup base_view, final int dropdown_id) {
        // The full-screen spinner starts at the ToggleState.ON position when the device has a
        // navigation bar, and at the OFF position otherwise.
        int value = ScreenSizeUtil.hasNavigationBar(this.activity) ? ToggleState.ON.ordinal() : ToggleState.OFF.ordinal();
        settingFullScreenSpinner =
                createSpinner( activity, base_view, R.id.viewer_setting_full_screen, R.array.setting_full_screen_item_list, value, dropdown_id );
    }

    /**
     * マージン選択ボタンの初期設定.
     * @param base_view スピナーをセットするViewを含むView
     * @param activity 対象コンテキスト
     * @param tablet タブレット
     */
    private void initMarginButtons(Context activity, ViewGroup base_view, boolean tablet) {
        // タブレットは4ボタン、それ以外は3ボタン
        if (tablet) {
            // A full tablet wires buttons 1, 2, 4 and 5; other devices wire 2, 3 and 4.
            marginButtons.add((ImageButton) base_view.findViewById(R.id.setting_margin_1));
            marginButtons.add((ImageButton) base_view.findViewById(R.id.setting_margin_2));
            marginButtons.add((ImageButton) base_view.findViewById(R.id.setting_margin_4));
            marginButtons.add((ImageButton) base_view.findViewById(R.id.setting_margin_5));
        } else {
            marginButtons.add((ImageButton) base_view.findViewById(R.id.setting_margin_2));
            marginButtons.add((ImageButton) base_view.findViewById(R.id.setting_margin_3));
            marginButtons.add((ImageButton) base_view.findViewById(R.id.setting_margin_4));
        }
        // The stored margin preference is a 0-based index into marginButtonIds, so it must lie in
        // 0..4. That button is marked selected even if it is not among the wired ones.
        int id = ViewerPreference.getInstance().getPageNumberPreference(this.activity);
        selectedMarginButton = (ImageButton) base_view.findViewById(marginButtonIds[id]);
        selectedMarginButton.setSelected(true);
    }

    /**
     * ページ効果設定項目用スピナー初期設定.
     * @param activity 対象コンテキスト
     * @param base_view スピナーをセットするViewを含むView
     * @param dropdown_id ドロップダウン時の表示レイアウトID
     */
    private void initPageEffectSpinner(Context activity, ViewGroup base_view, final int dropdown_id) {
        // The position comes from getCurrentPageEffect's mapping, not from the PageEffect ordinal.
        int pageEffect = getCurrentPageEffect();
        pageEffectSpinner =
                createSpinner( activity, base_view, R.id.viewer_setting_page_effect, R.array.setting_page_effect_item_list, pageEffect, dropdown_id );
    }

    /**
     * タップ/ページめくり動作設定項目用スピナー初期設定.
     * @param base_view スピナーをセットするViewを含むView
     * @param activity 対象コンテキスト
     * @param dropdown_id ドロップダウン時の表示レイアウトID
     */
    private void initTapSpinner(Context activity, ViewGroup base_view, final int dropdown_id) {
        int nowSetting = getCurrentTap();
        // nowSetting is the Navigation ordinal minus one.
        tapSpinner = createSpinner( activity, base_view, R.id.viewer_setting_tap, R.array.setting_screen_move_item_list, nowSetting, dropdown_id );
    }

    /**
    * ボリュームボタン設定項目用スピナー初期設定
    * @param context Context
    * @param base_view スピナーをセットするViewを含むView
    * @param dropdown_id ドロップダウン時の表示レイアウトID
    */
    private void initVolumeControlSpinner(Context context, ViewGroup base_view, final int dropdown_id) {
        int nowSetting = getCurrentVolumeControl();
        volumeControlSpinner =
                createSpinner( context, base_view, R.id.viewer_setting_volume_control, R.array.setting_volume_control_item_list, nowSetting, dropdown_id );
    }

    /**
     * セッティングパネル表示判定.
     * @return true:表示されている / false 表示されていない
     */
    public boolean getDrawSetView() {
        return settingDrawn;
    }

    /**
     * 描画停止.
     */
    public void hide() {
        // Hiding clears the drawn flag and removes the panel from layout with GONE.
        settingDrawn = false;
        this.setVisibility(View.GONE);
        if (directionAvailable && activity instanceof ViewerBaseActivity) {
            ViewerBaseActivity baseActivity = (ViewerBaseActivity) activity;
            // If the reading direction now differs from the one recorded in show, the read-mode
            // view is shown, with 1500 passed as its first argument.
            if (baseActivity.getStartConfigDirection() != baseActivity.direction()) {
                ((ViewerBaseActivity) activity).showViewerReadModeView(1500, null);
            }
        }
    }

    /**
    * フォントサイズボタンの表示状態を変える時の対応
    */
    public void updateFontSizeButtons(View vb, CharSettingAccess chAccess) {
        // The plus button moves the indicator forward. A result above -1 arms chAccess, so that
        // the indicator's onMoved callback reports the new size once.
        if (vb.getId() == R.id.viewer_setting_font_size_plus) {
            int location = fontSizeIndicator.moveForward();
            if (location > -1) {
                changeListener = chAccess;
            }
            // Plus is disabled when the indicator reports -1 or has reached its last position. For
            // example, with a count of 5, location 4 disables it. The minus button is always
            // re-enabled.
            if (location == -1 || location >= fontSizeIndicator.getCount() - 1) {
                fontSizePlusButton.setEnabled(false);
                fontSizePlusButton.setTextColor(Color.DKGRAY);
            }
            fontSizeMinusButton.setEnabled(true);
            fontSizeMinusButton.setTextColor(enabledTextColor);
        } else if (vb.getId() == R.id.viewer_setting_font_size_minus) {
            // The minus button works the same way in reverse. It is disabled at position 0 or when
            // the move reports -1, and the plus button is re-enabled.
            int location = fontSizeIndicator.moveBackward();
            if (location > -1) {
                changeListener = chAccess;
            }
            if (location <= 0) {
                fontSizeMinusButton.setEnabled(false);
                fontSizeMinusButton.setTextColor(Color.DKGRAY);
            }
            fontSizePlusButton.setEnabled(true);
            fontSizePlusButton.setTextColor(enabledTextColor);
        }
    }

    /**
    * 描画時に無効な選択項目をグレー表示にする
    */
    @Override
    protected void onDraw(Canvas canvas) {
        // The checks run on every draw pass, because the spinner's displayed child may not exist
        // until after layout.
        super.onDraw(canvas);
        if (activity instanceof AbstractXmdfActivity) {
            // ePub、または縦横切替が無効な場合は方向選択を無効にする
            if (epubMode || !directionAvailable) {
                // リスト項目の色を薄くする
                TextView spinnerText = (TextView) directionSpinner.getChildAt(0);
                if (spinnerText != null) {
                    spinnerText.setTextColor(Color.GRAY);
                    directionSpinner.setEnabled(false);
                }
            }
            // Follows controller, then contents, then viewer config, skipping the bookmark greying
            // if any of them is null.
            ViewerBaseControl controller = ((ViewerBaseActivity) activity).mController;
            if (controller != null) {
                ViewerContents c = controller.getContents();
                if (c != null) {
                    ViewerSettings viewerConfig = c.getViewerConfig();
                    if (viewerConfig != null) {
                        if (viewerConfig.isHideToolbar()) {
                            LogUtil2.logTagged("XmdfSetteingView", "[XMDFビューア] sample flag = " + viewerConfig.isHideToolbar());
                            // リスト項目の色を薄くする
                            TextView spinnerText = (TextView) bookmarkSpinner.getChildAt(0);
                            if (spinnerText != null) {
                                spinnerText.setTextColor(Color.GRAY);
                                bookmarkSpinner.setEnabled(false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (activity instanceof ViewerBaseActivity) {
            ViewerBaseActivity viewerActivity = (ViewerBaseActivity) activity;
            // Any touch on the panel while the navigation bar is shown switches the activity back
            // to full screen.
            if (ScreenSizeUtil.isNavigationBarShown(activity)) {
                viewerActivity.setFullScreen(true);
            }
        }
        // Returning false leaves the touch unconsumed.
        return false;
    }

    /**
     * マージンボタンを選択状態に変更.
     * @param vb 押下されたボタン
     * @param chAccess CharSettingAccessリスナー
     */
    public void selectMarginButton(View vb, CharSettingAccess chAccess) {
        // Moves the selected state from the previous margin button to the pressed one before
        // working out the new margin.
        selectedMarginButton.setSelected(false);
        vb.setSelected(true);
        selectedMarginButton = (ImageButton) vb;
        int id = vb.getId();
        // Counts from 1 up to the pressed button's place in marginButtonIds, so setting_margin_1
        // gives 1 and setting_margin_3 gives 3. That number is used as the MarginSize ordinal,
        // which skips the first constant.
        int intValue = 1;
        for (int value : marginButtonIds) {
            if (value == id) {
                break;
            }
            intValue++;
        }
        MarginSize[] marginPramData = ViewerSettings.MarginSize.values();
        chAccess.changeMarginChangeSize(marginPramData[intValue]);
    }

    /**
     * 描画開始.
     */
    public void show() {
        settingDrawn = true;
        if (directionAvailable && activity instanceof ViewerBaseActivity) {
            ViewerBaseActivity baseActivity = (ViewerBaseActivity) activity;
            // Records the direction at the time the panel opens, so that hide can tell whether it
            // changed.
            baseActivity.setStartConfigDirection(baseActivity.direction());
        }
    }

    /**
    * 設定パネル中のブックマーク選択項目にリスナーを登録する.
    * @param listener リスナー
    */
    public void setBookmarkListListener(OnItemSelectedListener listener) {
        bookmarkSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * 設定パネル中の色テーマ選択項目にリスナーを登録する.
     * @param listener リスナー
     */
    public void setColorThemeListListener(OnItemSelectedListener listener) {
        colorThemeSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * 設定パネル中の方向選択項目にリスナーを登録する.
     * @param listener リスナー
     */
    public void setDirectionListListener(OnItemSelectedListener listener) {
        directionSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * 設定パネル中のフォント選択項目にリスナーを登録する.
     * @param listener リスナー
     */
    public void setFontKindListListener(OnItemSelectedListener listener) {
        // fontKindSpinner is only assigned in all-fonts mode, so this must only be called in that
        // mode.
        fontKindSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * 文字サイズ縮小押下時のリスナーを登録.
     * @param listener リスナー
     */
    public void setFontSizeMinusEventListener(OnClickListener listener) {
        fontSizeMinusButton.setOnClickListener(listener);
        // Sets the button's starting state from the stored size. Indicator position 0, the
        // smallest, disables minus.
        int id = getCurrentFont();
        if (id <= 0) {
            fontSizeMinusButton.setEnabled(false);
            fontSizeMinusButton.setTextColor(Color.DKGRAY);
        } else {
            fontSizeMinusButton.setEnabled(true);
            fontSizeMinusButton.setTextColor(enabledTextColor);
        }
    }

    /**
     * 文字サイズ拡大押下時のリスナーを登録.
     * @param listener リスナー
     */
    public void setFontSizePlusEventListener(OnClickListener listener) {
        fontSizePlusButton.setOnClickListener(listener);
        int id = getCurrentFont();
        // Plus starts disabled when the stored position is at or beyond the last font-size label.
        // For example, with 6 labels, position 5 disables it.
        if (id >= fontCount - 1) {
            fontSizePlusButton.setEnabled(false);
            fontSizePlusButton.setTextColor(Color.DKGRAY);
        } else {
            fontSizePlusButton.setEnabled(true);
            fontSizePlusButton.setTextColor(enabledTextColor);
        }
    }

    /**
     * マージンボタン押下時のリスナーを登録.
     * @param listener リスナー
     */
    public void setMarginEventListener(OnClickListener listener) {
        // The list holds raw objects, so each entry is cast back to ImageButton to attach the
        // shared listener.
        for (Object change : marginButtons) {
            ((ImageButton) change).setOnClickListener(listener);
        }
    }

    /**
     * 設定パネル中ページ効果選択項目にリスナーを登録する.
     * @param listener リスナー
     */
    public void setPageEffectListListener(OnItemSelectedListener listener) {
        pageEffectSpinner.setOnItemSelectedListener(listener);
    }

    /** フルスクリーンモード設定
     *@param listener リスナー
     */
    public void setSettingFullScreenListener(OnItemSelectedListener listener) {
        settingFullScreenSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * 設定パネル中タップ/ページ送り動作選択項目にリスナーを登録する.
     * @param listener リスナー
     */
    public void setTapListListener(OnItemSelectedListener listener) {
        tapSpinner.setOnItemSelectedListener(listener);
    }
    
    /**
    * 設定パネル中ボリュームボタンを選択項目にリスナーを登録する
    *@param listener リスナー
    */
    public void setVolumeControlListListener(OnItemSelectedListener listener) {
        volumeControlSpinner.setOnItemSelectedListener(listener);
    }
}
