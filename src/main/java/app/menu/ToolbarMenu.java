/*
 * Builds a custom action bar layout for an AppCompat activity and shows, hides and enables its
 * child views from a list of id/enabled pairs. The constructor only stores the activity. init()
 * then inflates the layout, installs it in the support ActionBar, adds an overlay button and a
 * horizontal loading bar beside it, and fills menuViews. After setListener, each updateMenu call
 * hides everything, then reveals the views whose menuViews index appears in listener.getItems().
 * onClick maps a clicked view back to that same index and passes it to listener.onItemSelected, so
 * the order of menuViews is the shared id scheme for items, icons and callbacks.
 */
package app.menu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import theme.ThemeHelper;

import app.util.DeviceUtil;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.ShelfLayoutInfo;

/**
 * Common Action Bar ロジック.
 *
 */
public class ToolbarMenu implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Supplies the title and item list read by updateMenu and receives click indexes; while null,
	 * updateMenu stops after resetting and onClick does nothing.
	 */
	public MenuCallback listener = null;
	public AppCompatActivity activity;
	
	// theme
	protected ThemeHelper helper = null;
	
	private final int unsetValue = -1;
	private final int hiddenValue = -2;
	
	// actionbar
	private ActionBar actionBar = null;
	protected View rootView = null;
	// button
	protected ArrayList menuViews = null;
	/**
	 * Pairs a menuViews index with its button and enabled/disabled icons; filled by init and
	 * searched by updateIcon.
	 */
	protected ArrayList iconStates = null;
	protected ImageButton menuButton1 = null;
	protected ImageButton menuButton2 = null;
	protected ImageButton menuButton3 = null;
	protected ImageButton menuButton4 = null;
	protected ImageButton menuButton5 = null;
	protected ImageButton menuButton6 = null;
	protected ImageButton menuButton7 = null;
	protected ImageButton menuButton8 = null;
	protected ImageButton menuButton9 = null;
	protected ImageButton menuButton10 = null;
	protected ImageButton menuButton11 = null;
	protected ImageButton menuButton12 = null;
	// label
	protected TextView titleView = null;
	protected ProgressBar progressBar = null;
	// layout
	protected ImageButton menuButton13 = null;
	protected ImageButton menuButton14 = null;
	protected ImageButton menuButton15 = null;
	protected ImageButton menuButton16 = null;
	protected TextView pageTextView = null;
	protected TextView infoTextView = null;
	// layout(col3)
	protected TextView subtitleView = null;
	protected TextView detailView = null;
	protected View separatorView = null;
	protected TextView counterView = null;
	protected ImageButton menuButton17 = null;
	// over view
	protected ImageButton overlayButton = null;
	protected ImageButton menuButton18 = null;
	protected ShelfLayoutInfo screenScaler = null;
	protected int hiddenVisibility = View.GONE;
	/**
	 * Width in dp for menuButton1, converted through screenScaler.dpToPx in resetLayout and when
	 * item 13 is shown.
	 */
	protected int widthDp = 24;
	/**
	 * Gates onClick; no shown code sets it to false.
	 */
	private boolean clickEnabled = true;
	
	/**
	 * Created once by buildMenuView in the view that holds the action bar container; starts
	 * INVISIBLE.
	 */
	protected ProgressBar loadingBar = null;
	
	/**
	 * オーバーレイボタンを追加
	 */
	private void addOverlayButton() {
		// The overlay goes in rootView's grandparent, so this runs after setCustomView has
		// attached rootView; if it has no parent the chain throws, the exception is swallowed and
		// overlayButton stays null.
		try {
			ViewGroup vg = (ViewGroup) ((View) rootView.getParent()).getParent();
			// Reuses a button already added under this id, so repeated builds never stack
			// duplicates.
			if (vg.findViewById(R.id.overlay_button) != null) {
				overlayButton = (ImageButton) vg.findViewById(R.id.overlay_button);
				return;
			}
			
			int size = activity.getResources().getDimensionPixelSize(R.dimen.buttonsize1);
			int marginR = activity.getResources().getDimensionPixelSize(R.dimen.button_spacing);
			DeviceUtil.DeviceType type = DeviceUtil.getDeviceType(activity);
			switch (type) {
				case DEVICE_SMART_PHONE:
					// Compound assignment truncates back to int: a spacing of 7 px becomes 10 on a
					// phone (7 × 1.5 = 10.5) and 17 on a full tablet (7 × 2.5 = 17.5); other
					// device types keep 7.
					marginR *= 1.5f;
					break;
				case DEVICE_TABLET_FULL:
					marginR *= 2.5f;
					break;
				default:
					break;
			}
			int marginT = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
			overlayButton = new ImageButton(activity, null);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
			lp.gravity = Gravity.RIGHT;
			lp.rightMargin = marginR;
			lp.topMargin = marginT;
			overlayButton.setLayoutParams(lp);
			overlayButton.setBackgroundResource(R.drawable.overlay_selector);
			overlayButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent m) {
					// Returning false leaves the event unconsumed, so normal press and click
					// handling still runs.
					return false;
				}
			});
			overlayButton.setId(R.id.overlay_button);
			overlayButton.setVisibility(View.GONE);
			vg.addView(overlayButton);
		} catch (Exception e) {
			// ignore
		}
	}
	
	/**
	 * ボタンの見た目をリセット
	 */
	private void resetLayout() {
		// Skipped before init has run, but the options menu is still invalidated.
		if (menuViews != null) {
			for (int i = 0; i < menuViews.size(); i++) {
				((View) menuViews.get(i)).setVisibility(View.GONE);
			}
			menuButton1.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
			
			// margin set lefts
			LinearLayout.LayoutParams tlp = (LinearLayout.LayoutParams) titleView.getLayoutParams();
			// These left margins are raw pixels, not dp.
			tlp.leftMargin = 32;
			titleView.setLayoutParams(tlp);
			
			LinearLayout.LayoutParams slp = (LinearLayout.LayoutParams) subtitleView.getLayoutParams();
			slp.leftMargin = 32;
			subtitleView.setLayoutParams(slp);
			
			LinearLayout.LayoutParams dlp = (LinearLayout.LayoutParams) detailView.getLayoutParams();
			dlp.leftMargin = 32;
			detailView.setLayoutParams(dlp);
			
			menuButton1.getLayoutParams().width = screenScaler.dpToPx(widthDp);
		}
		invalidateMenu(activity);
	}
	
	private void buildMenuView() {
		// Must run first: the setters below all do nothing while actionBar is null.
		loadActionBar(activity);
		
		LayoutInflater mInflater = activity.getLayoutInflater();
		// Inflated with no parent, so the layout params are set explicitly on the next line.
		rootView = mInflater.inflate(R.layout.action_bar_layout, null);
		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		setCustomView(rootView);
		// Passes the filter in setDisplayOptions because it is a single flag.
		setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		setHomeUpEnabled(false);
		setTitleEnabled(false);
		setActionBarIcon(ContextCompat.getDrawable(activity, R.drawable.ic_action_back));
		
		// button
		menuButton1 = (ImageButton) rootView.findViewById(R.id.button1);
		menuButton2 = (ImageButton) rootView.findViewById(R.id.button2);
		menuButton3 = (ImageButton) rootView.findViewById(R.id.button3);
		menuButton4 = (ImageButton) rootView.findViewById(R.id.button4);
		menuButton5 = (ImageButton) rootView.findViewById(R.id.button5);
		menuButton6 = (ImageButton) rootView.findViewById(R.id.button6);
		menuButton7 = (ImageButton) rootView.findViewById(R.id.button7);
		menuButton8 = (ImageButton) rootView.findViewById(R.id.button8);
		menuButton9 = (ImageButton) rootView.findViewById(R.id.button9);
		menuButton10 = (ImageButton) rootView.findViewById(R.id.button10);
		menuButton11 = (ImageButton) rootView.findViewById(R.id.button11);
		menuButton12 = (ImageButton) rootView.findViewById(R.id.button12);
		// label
		titleView = (TextView) rootView.findViewById(R.id.label1);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		// layout
		menuButton13 = (ImageButton) rootView.findViewById(R.id.button13);
		menuButton14 = (ImageButton) rootView.findViewById(R.id.button14);
		menuButton15 = (ImageButton) rootView.findViewById(R.id.button15);
		menuButton16 = (ImageButton) rootView.findViewById(R.id.button16);
		pageTextView = (TextView) rootView.findViewById(R.id.text3);
		infoTextView = (TextView) rootView.findViewById(R.id.text1);
		// layout(col3)
		subtitleView = (TextView) rootView.findViewById(R.id.text_subtitle1);
		detailView = (TextView) rootView.findViewById(R.id.text_title1);
		separatorView = (TextView) rootView.findViewById(R.id.text_divider1);
		counterView = (TextView) rootView.findViewById(R.id.text2);
		menuButton17 = (ImageButton) rootView.findViewById(R.id.button17);
		// over view
		menuButton18 = (ImageButton) rootView.findViewById(R.id.button18);
		// Runs after setCustomView so rootView already has parents to walk.
		addOverlayButton();
		
		// getDimension returns pixels as a float; the cast truncates them.
		int left = (int) activity.getResources().getDimension(R.dimen.menu_text_margin_left);
		int rightN = (int) activity.getResources().getDimension(R.dimen.menu_text_margin_right);
		int rightW = (int) activity.getResources().getDimension(R.dimen.menu_text_margin_right_wide);
		// 左右のマージン設定
		setTextMargins(pageTextView, left, rightN);
		setTextMargins(infoTextView, left, rightW);
		setTextMargins(counterView, left, rightW);
		
		// loading widget
		try {
			// A bar is created only once per instance; any view already using the bar's id in the
			// container is removed first, so only one remains.
			if (loadingBar == null && rootView.getParent() != null) {
				View parent = (View) rootView.getParent();
				if (parent.getParent() instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) parent.getParent();
					if (vg.findViewById(R.id.previews_progressbar) != null) {
						vg.removeView(vg.findViewById(R.id.previews_progressbar));
					}
					loadingBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							activity.getResources().getDimensionPixelSize(R.dimen.actionbar_progress_height));
					lp.gravity = Gravity.BOTTOM;
					lp.bottomMargin = (int) activity.getResources().getDimension(R.dimen.actionbar_progress_magrin);
					loadingBar.setLayoutParams(lp);
					Drawable progressDrawable = ContextCompat.getDrawable(activity, R.drawable.progress_h3holo_light);
					loadingBar.setProgressDrawable(progressDrawable);
					loadingBar.setVisibility(View.INVISIBLE);
					loadingBar.setId(R.id.previews_progressbar);
					vg.addView(loadingBar);
				}
			}
		} catch (Exception e) {
			// ignore
		}
		
		// Insertion order defines the ids. Index 0 is menuButton2, 1 the title, 2 the progress
		// bar, 3–12 buttons 3–12, 13 menuButton1, 14–17 buttons 13–16, 18 the page text, 19 the
		// info text, 20 the subtitle, 21 the separator, 22 the counter, 23 menuButton17, 24
		// menuButton18 and 25 the detail text.
		menuViews = new ArrayList();
		menuViews.add(menuButton2);
		menuViews.add(titleView);
		menuViews.add(progressBar);
		menuViews.add(menuButton3);
		menuViews.add(menuButton4);
		menuViews.add(menuButton5);
		menuViews.add(menuButton6);
		menuViews.add(menuButton7);
		menuViews.add(menuButton8);
		menuViews.add(menuButton9);
		menuViews.add(menuButton10);
		menuViews.add(menuButton11);
		menuViews.add(menuButton12);
		menuViews.add(menuButton1);
		menuViews.add(menuButton13);
		menuViews.add(menuButton14);
		menuViews.add(menuButton15);
		menuViews.add(menuButton16);
		menuViews.add(pageTextView);
		menuViews.add(infoTextView);
		menuViews.add(subtitleView);
		menuViews.add(separatorView);
		menuViews.add(counterView);
		menuViews.add(menuButton17);
		menuViews.add(menuButton18);
		menuViews.add(detailView);
	}
	
	/**
	 * Linear search that stops at the first match; ids without an entry keep their current image.
	 */
	private void updateIcon(int id, boolean enable) {
		for (int i = 0; i < iconStates.size(); i++) {
			MenuButtonItem item = (MenuButtonItem) iconStates.get(i);
			if (item.getId() == id) {
				item.getButton().setImageResource(item.getIconResource(enable));
				return;
			}
		}
	}
	
	/**
	 * Replaces only left and right margins and keeps top and bottom; params that are not
	 * MarginLayoutParams throw on the cast, which is swallowed, leaving the view unchanged.
	 */
	private void setTextMargins(TextView view, int left, int right) {
		if (view == null) return;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			try {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				mlp.setMargins(left, mlp.topMargin, right, mlp.bottomMargin);
				view.setLayoutParams(mlp);
			} catch (Exception ex) {
				// ignore
			}
		}
	}
	
	/**
	 * Views are not built here; init must run before updateMenu can show anything.
	 */
	public ToolbarMenu(AppCompatActivity activity) {
		this.activity = activity;
		screenScaler = new ShelfLayoutInfo(activity);
	}
	
	/**
	 * Makes the activity rebuild its options menu; a null activity is ignored.
	 */
	public void invalidateMenu(Activity fragment) {
		if (fragment != null) {
			fragment.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Hides the activity's own menu and return buttons when its layout has them.
	 */
	public void init() {
		if (activity.findViewById(R.id.menu_button) != null) {
			activity.findViewById(R.id.menu_button).setVisibility(View.GONE);
		}
		if (activity.findViewById(R.id.return_button) != null) {
			activity.findViewById(R.id.return_button).setVisibility(View.GONE);
		}
		// build view
		buildMenuView();
		// the numbers are indexes in menuViews
		iconStates = new ArrayList();
		// Ids follow menuViews positions: 7–12 are buttons 7–12 and 23 is menuButton17.
		iconStates.add(new MenuButtonItem(7, menuButton7, R.drawable.ic_action_sort, R.drawable.ic_action_sort_disable));
		iconStates.add(new MenuButtonItem(8, menuButton8, R.drawable.ic_action_display, R.drawable.ic_action_display_disable));
		iconStates.add(new MenuButtonItem(9, menuButton9, R.drawable.ic_action_find, R.drawable.ic_action_find_disable));
		iconStates.add(new MenuButtonItem(10, menuButton10, R.drawable.ic_action_filter, R.drawable.ic_action_filter_disable));
		iconStates.add(new MenuButtonItem(11, menuButton11, R.drawable.ic_action_detail, R.drawable.ic_action_detail_disable));
		iconStates.add(new MenuButtonItem(12, menuButton12, R.drawable.ic_action_discard, R.drawable.ic_action_discard_disable));
		iconStates.add(new MenuButtonItem(23, menuButton17, R.drawable.ic_action_sync, R.drawable.ic_action_sync_disable));
	}
	
	/**
	 * ActionBar 取得
	 */
	public void loadActionBar(AppCompatActivity activity) {
		if (activity != null) {
			actionBar = activity.getSupportActionBar();
		}
	}
	
	/**
	 * Sets alternate icon.
	 */
	public void setActionBarIcon(Drawable drawable) {
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(drawable);
		}
	}
	
	/**
	 * Sets custom view.
	 */
	public void setCustomView(View view) {
		if ((actionBar != null) && (view != null)) {
			actionBar.setCustomView(view);
		}
	}
	
	/**
	 * Sets display options.
	 */
	public void setDisplayOptions(int options) {
		// Only exact single constants are applied, so a combined value such as DISPLAY_SHOW_HOME |
		// DISPLAY_SHOW_TITLE is silently ignored.
		if ((actionBar != null) && ((options == ActionBar.DISPLAY_USE_LOGO) || (options == ActionBar.DISPLAY_SHOW_HOME) || (options == ActionBar.DISPLAY_HOME_AS_UP) || (options == ActionBar.DISPLAY_SHOW_TITLE) || (options == ActionBar.DISPLAY_SHOW_CUSTOM))) {
			actionBar.setDisplayOptions(options);
		}
	}
	
	/**
	 * Enable/Disable Up
	 */
	public void setHomeUpEnabled(boolean enable) {
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(enable);
		}
	}
	
	/**
	 * Title
	 */
	public void setTitleEnabled(boolean enable) {
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(enable);
		}
	}
	
	/**
	 * callback set
	 */
	public void setListener(MenuCallback listener) {
		this.listener = listener;
	}
	
	/**
	 * title set
	 */
	public void setTitle(String title) {
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		// The position of the clicked view in menuViews becomes the item id. For example, clicking
		// menuButton1 reports 13. The options menu is closed before the callback.
		if (listener != null && clickEnabled) {
			for (int i = 0; i < menuViews.size(); i++) {
				if (v == menuViews.get(i)) {
					activity.closeOptionsMenu();
					listener.onItemSelected(i);
					break;
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouch(View v, MotionEvent m) {
		// Shows the pressed selector on down and clears it on up; returning false lets the click
		// still fire.
		if (m.getAction() == MotionEvent.ACTION_UP) {
			v.setBackgroundColor(Color.TRANSPARENT);
		} else if (m.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundResource(R.drawable.button_selector2);
		}
		return false;
	}
	
	/**
	 * ボタンの更新
	 */
	public void updateMenu() {
		// Resetting first hides every view, so any view absent from the new item list stays
		// hidden.
		resetLayout();
		
		if (listener == null) {
			return;
		}
		if (titleView != null) {
			titleView.setText(listener.getTitle());
		}
		ArrayList items = listener.getItems();
		if (items == null) {
			return;
		}
		if (menuViews != null) {
			for (int i = 0; i < items.size(); i++) {
				MenuItemState state = (MenuItemState) items.get(i);
				int id = state.getId();
				// The item id is used directly as a menuViews index; an id outside 0–25 throws
				// IndexOutOfBoundsException.
				View v = (View) menuViews.get(id);
				v.setVisibility(View.VISIBLE);
				boolean enable = state.isEnabled();
				
				// icon size
				if (id == 13) {
					menuButton1.getLayoutParams().width = screenScaler.dpToPx(widthDp);
				}
				// Index 21, the separator, keeps its own background.
				if (id != 21) {
					// Disabled items keep this selector; enabled ones have it replaced by
					// transparent just below.
					v.setBackgroundResource(R.drawable.button_selector2);
				}
				v.setEnabled(enable);
				updateIcon(id, enable);
				if (enable) {
					if (id != 21) {
						v.setBackgroundColor(Color.TRANSPARENT);
					}
					// Only enabled items get listeners here.
					v.setOnClickListener(this);
					// The touch highlight is skipped for menuButton2, the title, the progress bar,
					// the subtitle and the detail text (indexes 0, 1, 2, 20 and 25).
					if (id != 0 && id != 1 && id != 2 && id != 20 && id != 25) {
						v.setOnTouchListener(this);
					}
				}
			}
		}
	}

}
