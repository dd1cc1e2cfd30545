/*
 * Shows a shelf as a list with one row per BookEntry. Each row is either a full book row or a
 * one-line placeholder row, chosen by whether the entry's isRead() returns true. getView builds or
 * recycles a row, keeps its child views in a ViewHolder tag, resets the recycled state, then binds
 * the thumbnail, badges, progress overlay, titles and click/touch listeners. When the list is
 * empty and a header view was captured at construction, that header is the only row. Outside edit
 * mode, every row's click listener shares one lastClickTime to drop repeated taps, and item clicks
 * reach the registered listener only while the shelf is not loading.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailBoundsListener;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;
import app.model.BookEntry;
import app.shelf.BookShelfDao;
import app.shelf.DownloadManager;
import app.util.LogUtil;
import app.util.StringUtils;

public abstract class BookListAdapter extends ShelfItemAdapter {
	/**
	 * Page size given to the shelf helper; when the constructor receives an empty list, offset and
	 * limit are set to 0 instead.
	 */
	private static int DEFAULT_LIMIT = 100;

	protected boolean[] selectedFlags = null;
	protected ArrayList items2 = new ArrayList();
	protected int itemLayoutRes;
	protected AdapterView.OnItemClickListener itemClickListener = null;
	protected AdapterView.OnItemLongClickListener itemLongClickListener = null;
	/**
	 * Time of the last accepted tap outside edit mode, shared by all row click listeners so the
	 * interval check spans rows.
	 */
	private long lastClickTime = 0;
	/**
	 * Set only when the constructor receives an empty list and the shelf is an
	 * AbstractBSMainFragment; getCount and getView then show it as the sole row.
	 */
	protected View headerView = null;
	private int highlightColor = 0;
	/**
	 * Uses SRC_ATOP so the pressed tint paints only over the cover's drawn pixels.
	 */
	PorterDuffColorFilter highlightFilter = null;

	/**
	 * holder comes from this.shelf, so it relies on the superclass constructor having set shelf;
	 * columns keeps the shelf id, which getView uses to pick the header layout.
	 */
	public BookListAdapter(Context context, int resource, ArrayList items, AbstractShelfFragment shelf) {
		super(context, resource, items, shelf);
		LogUtil.d("ListViewAdapter", "## start");
		highlightColor = ContextCompat.getColor(context, R.color.genko_blue);
		highlightFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
		this.itemLayoutRes = resource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewMode = R.id.cb_edit_mode;
		sortOrder = R.id.iv_book_img;

		holder = this.shelf.getShelfHelper();
		holder.setLimit(DEFAULT_LIMIT);
		columns = shelf.getCurrentShelfId();
		// headerView is decided only here, so a list that starts non-empty and later empties shows
		// no rows at all.
		if (items.isEmpty()) {
			holder.setOffset(0);
			holder.setLimit(0);
			if (shelf instanceof AbstractBSMainFragment) {
				headerView = ((AbstractBSMainFragment)shelf).getHeaderView();
			} else {
				headerView = null;
			}
		}
	}

	@Override
	public int getCount() {
		// An empty or null list reports 1 row if a header exists and 0 otherwise; a non-empty list
		// reports its size.
		if (this.items == null || this.items.size() == 0) {
			if (headerView != null) {
				return 1;
			}
			return 0;
		}
		return this.items.size();
	}

	@Override
	public int getViewTypeCount() {
		// book row & placeholder row
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions past the end, such as position+1 asked for the last row's separator, count as
		// book rows, so that separator stays visible.
		if (this.items == null || position >= this.items.size()) {
			return 0;
		}
		BookEntry item = this.items.get(position);
		if (! item.isRead()) {
			return 0; // book row
		}
		return 1; // placeholder row
	}

	/**
	 * The placeholder row has no click or long-click handlers and cannot be long-clicked. Every
	 * book-row field is nulled, so only placeholderText is usable, and the title is cut to one
	 * line with an ellipsis.
	 */
	private View createPlaceholderView(ViewHolder holder) {
		View view = inflater.inflate(R.layout.item_shelf_placeholder, null);
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		view.setLongClickable(false);
		holder.thumbnail = null;
		holder.leftIcon = null;
		holder.rightIcon = null;
		holder.statusBadge = null;
		holder.titleText = null;
		holder.subtitleText = null;
		holder.checkBox = null;
		holder.countIcon = null;
		holder.countText = null;
		holder.progressBar = null;
		holder.contentLayout = null;
		holder.sizeText = null;

		holder.placeholderText = (TextView)view.findViewById(R.id.tv_placeholder_title);
		holder.placeholderText.setSingleLine(true);
		holder.placeholderText.setEllipsize(TextUtils.TruncateAt.END);

		return view;
	}

	/**
	 * Inflates the layout passed to the constructor and keeps each child view. countTextWidth
	 * records the count text's original width so bindBadges can restore it after widening.
	 */
	private View createItemView(ViewHolder holder) {

		int layoutId = this.itemLayoutRes;

		View view = inflater.inflate(layoutId, null);

		holder.placeholderText = null;
		holder.thumbnail = (ThumbnailView)view.findViewById(R.id.iv_book_img);
		holder.leftIcon = (ImageView)view.findViewById(R.id.iv_left_img);
		holder.rightIcon = (ImageView)view.findViewById(R.id.iv_right_img);
		holder.statusBadge = (ImageView)view.findViewById(R.id.iv_label);
		holder.titleText = (TextView)view.findViewById(R.id.tv_title);
		holder.subtitleText = (TextView)view.findViewById(R.id.tv_desp);
		holder.checkBox = (CheckBox)view.findViewById(R.id.cb_edit_mode);
		holder.countIcon = (ImageView)view.findViewById(R.id.iv_book_un);
		holder.countText = (TextView)view.findViewById(R.id.tv_book_un);
		holder.countTextWidth = holder.countText.getLayoutParams().width;
		holder.progressBar = (ProgressBar)view.findViewById(R.id.pb_loading);
		holder.contentLayout = (RelativeLayout)view.findViewById(R.id.rl_info);
		holder.sizeText = (TextView)view.findViewById(R.id.tv_filesize);

		return view;
	}

	/**
	 * doneCount picks the status badge and pendingCount picks the left icon. Values outside the
	 * listed cases keep the visibilities getView reset just before. doneCount 2 also dims the
	 * cover to 255*60/100 = 153 alpha. pendingCount 2 and 3 show the same icon.
	 */
	private void bindBadges(ViewHolder holder, BookEntry item) {
		if (doneCount==3) {
			holder.statusBadge.setBackgroundResource(R.drawable.label_k_genko);
			holder.statusBadge.setVisibility(View.VISIBLE);
		} else if (doneCount==2) {
			holder.statusBadge.setBackgroundResource(R.drawable.label_k_sene);
			holder.statusBadge.setVisibility(View.VISIBLE);
			holder.thumbnail.setImageAlpha(255 * 60/100);
		} else if (doneCount==1) {
			holder.statusBadge.setBackgroundResource(R.drawable.label_k_zentai);
			holder.statusBadge.setVisibility(View.VISIBLE);
		} else if (doneCount==4) {
			holder.statusBadge.setVisibility(View.INVISIBLE);
			holder.countText.setVisibility(View.VISIBLE);
			holder.countIcon.setVisibility(View.VISIBLE);
			String text = String.valueOf(item.getPriority());
			int width = holder.countTextWidth;
			// Counts longer than three characters get the wider badge width. For example, priority
			// 1234 widens the badge, while 999 keeps countTextWidth.
			if (text.length()>3) {
				width = getContext().getResources().getDimensionPixelSize(R.dimen.badge_un_number_width);
			}
			holder.countText.getLayoutParams().width = width;
			holder.countText.setTextColor(ContextCompat.getColor(getContext(), R.color.badge_color));
			holder.countText.setText(text);
		}
		if (pendingCount==1) {
			holder.leftIcon.setBackgroundResource(R.drawable.dl_waiting);
			holder.leftIcon.setVisibility(View.VISIBLE);
		} else if (pendingCount==2) {
			holder.leftIcon.setBackgroundResource(R.drawable.dl_restart);
			holder.leftIcon.setVisibility(View.VISIBLE);
		} else if (pendingCount==3) {
			holder.leftIcon.setBackgroundResource(R.drawable.dl_restart);
			holder.leftIcon.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// These per-row fields are zeroed before each bind so a previous row's values cannot carry
		// over; onItemUpdated runs later, only for book rows.
		doneCount = pendingCount = 0;
		showProgress = false;
		ViewHolder holder;
		// A recycled convertView other than the header view is assumed to match this position's
		// type; getViewTypeCount() of 2 lets ListView recycle by type.
		if (convertView == null || convertView == headerView) {
			holder = new ViewHolder();
			if (getItemViewType(position) == 0) {
				view = createItemView(holder);
				view.setOnTouchListener(null);
				view.setBackgroundResource(R.color.white);
			} else {
				view = createPlaceholderView(holder);
			}
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}

		// The title key serves as the row's identity for selection, waiting checks and the click
		// listener; a null key becomes "".
		String item = "";
		BookEntry object = null;

		if (this.items != null && this.items.size()>0) {
			if (this.items.size()>position) {
				object = this.items.get(position);
				item = object.getTitleKey();
				multiSelect = object.isDownloadable(shelf.readOnly);
			}
		} else {
			// empty shelf: show the header view as the only row
			if (headerView != null) {
				// Shelf ids 1 and 3 lay out the header with the button variant; any other id uses
				// the plain one.
				if (columns != 1 && columns != 3) {
					ShelfUtil.layoutItemView(headerView, this.holder);
				} else {
					ShelfUtil.layoutItemViewWithButton(headerView, this.holder);
				}
				return headerView;
			}
		}

		if (item == null) {
			item = "";
		}

		if (this.items != null) {
			if (position < this.items.size()) {
				int type1 = getItemViewType(position);
				if (type1 == 0) {

					onItemUpdated(object);

					// Recycled rows keep alpha, tint, badge, count and check state from their last
					// bind, so all of these are reset before bindBadges and the current-contents
					// check change them.
					holder.thumbnail.setImageAlpha(255);
					holder.thumbnail.setColorFilter(null);

					holder.thumbnail.setVisibility(View.VISIBLE);
					holder.leftIcon.setVisibility(View.INVISIBLE);
					holder.statusBadge.setVisibility(View.INVISIBLE);
					holder.checkBox.setChecked(false);
					holder.countText.setVisibility(View.INVISIBLE);
					holder.countIcon.setVisibility(View.INVISIBLE);

					updateCheckBox(holder.checkBox, item);
					if (object != null) {
						updateProgress(holder.progressBar, object);
						// While downloads wait, the info overlay follows the progress bar for the
						// waiting item and for downloadable entries. Other entries show the
						// overlay whenever the shelf has their contents. When nothing waits, the
						// overlay always mirrors the progress bar.
						if (DownloadManager.getInstance().isWaiting()) {
							if (DownloadManager.getInstance().isWaitingId(item)) {
								holder.contentLayout.setVisibility(holder.progressBar.getVisibility());
							} else {
								if (multiSelect) {
									holder.contentLayout.setVisibility(holder.progressBar.getVisibility());
								} else {
									holder.contentLayout.setVisibility(shelf.isContentsAvailable(item) ? View.VISIBLE : holder.progressBar.getVisibility());
								}
							}
						} else {
							holder.contentLayout.setVisibility(holder.progressBar.getVisibility());
						}

						// Each bind installs a fresh listener tied to this row's holder before the
						// cover load starts.
						holder.thumbnail.setOnNotifyImageUpdateListener(createThumbnailListener(holder));
						ThumbnailLoader.getInstance().load(holder.thumbnail, object.getSourceId(), false);
						holder.thumbnail.setBorderSizeDp(1, 1);

						bindBadges(holder, object);
						// The file-size text uses its download-size form only when the main shelf
						// is sorted by download size.
						boolean sortByDownloadSize = false;
						if (shelf instanceof AbstractBSMainFragment) {
							BookShelfDao.SortOrder sort = ((AbstractBSMainFragment)shelf).getSortOrder();
							sortByDownloadSize = sort == BookShelfDao.SortOrder.ORDER_BY_DL_SIZE;
						}
						ShelfUtil.bindFileSizeText(holder.sizeText, object, sortByDownloadSize);

						// Downloadable entries show the sub folder as the title and never the
						// right icon. Other entries show the sample key and show the right icon
						// only when the icon URL is non-empty.
						if (object.isDownloadable(shelf.readOnly)) {
							holder.titleText.setText(object.getSubFolder());
							holder.rightIcon.setVisibility(View.INVISIBLE);
						} else {
							holder.titleText.setText(object.getSampleKey());
							String icon = object.getIconUrl();
							if (icon != null && ! icon.equals("")) {
								holder.rightIcon.setVisibility(View.VISIBLE);
							} else {
								holder.rightIcon.setVisibility(View.INVISIBLE);
							}
						}
						// The pipe is escaped because the pattern is a regex; "a|b" becomes "a /
						// b".
						holder.subtitleText.setText(StringUtils.replaceRegex(object.getContentsKey(), "\\|", " / "));

						// Cleared first because a recycled row may still hold an earlier touch
						// listener; the highlight listener is attached only while the check box is
						// hidden.
						view.setOnTouchListener(null);
						if (holder.checkBox.getVisibility()!=View.VISIBLE) {
							view.setOnTouchListener(createTouchListener());
						}
						view.setOnClickListener(createClickListener(item, position));
						// Forwards to the long-click listener with a null parent and id 0; with no
						// listener it returns false, leaving the event unconsumed.
						view.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								if (itemLongClickListener != null) {
									return itemLongClickListener.onItemLongClick(null, v, position, 0);
								}
								return false;
							}
						});
						// The entry open in the activity has its cover hidden and untinted.
						if (shelf.activity.isCurrentContents(object)) {
							holder.thumbnail.setVisibility(View.INVISIBLE);
							holder.thumbnail.setColorFilter(null);
						}

						// hide the separator when the next row is a placeholder
						View separator = view.findViewById(R.id.iv_separator);
						if (separator != null) {
							if (getItemViewType(position+1)==1) {
								separator.setVisibility(View.INVISIBLE);
							} else {
								separator.setVisibility(View.VISIBLE);
							}
						}
					}
				} else {
					// Placeholder rows show only the title key.
					holder.placeholderText.setText(item);
				}
			}
		}

		return view;
	}

	/**
	 * Centers the progress bar vertically across the thumbnail's full width and sizes the info
	 * overlay to the thumbnail's bounds. For bounds (10,20)-(110,220) and a 40px bar: width 100,
	 * height 200, and bar topMargin 200/2+20-40/2 = 100 with leftMargin 10.
	 */
	protected ThumbnailBoundsListener createThumbnailListener(final ViewHolder holder) {
		return new ThumbnailBoundsListener() {
			@Override
			public void onBoundsChanged(View view, int left, int top, int right, int bottom) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.progressBar.getLayoutParams();
				int width = right - left;
				int height = bottom - top;
				params.topMargin = height/2 + top - params.height/2;
				params.leftMargin = left;
				params.width = width;
				holder.progressBar.setLayoutParams(params);

				params = (RelativeLayout.LayoutParams)holder.contentLayout.getLayoutParams();
				params.topMargin = top;
				params.leftMargin = left;
				params.width = width;
				params.height = height;
				holder.contentLayout.setLayoutParams(params);
			}
		};
	}

	/**
	 * Outside edit mode, taps closer together than LOAD_LIMIT are dropped. In edit mode a tap
	 * toggles the check box and the selection. A shelf that is not an AbstractBSMainFragment is
	 * never in edit mode.
	 */
	protected View.OnClickListener createClickListener(final String item, final int position) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogUtil.log("time: " + (System.currentTimeMillis() - lastClickTime));
				final boolean editMode = shelf instanceof AbstractBSMainFragment
						&& ((AbstractBSMainFragment)shelf).isEditMode();
				if (!editMode) {
					// ignore repeated taps within the load interval
					if ((System.currentTimeMillis() - lastClickTime) < AbstractShelfFragment.LOAD_LIMIT) {
						return;
					}
					lastClickTime = System.currentTimeMillis();
				}

				if (editMode) {
					// viewMode was set to R.id.cb_edit_mode in the constructor, so this finds the
					// tapped row's check box.
					CheckBox cb_p = (CheckBox) view.findViewById(viewMode);
					if (cb_p.isChecked()) {
						cb_p.setChecked(false);
						((AbstractBSMainFragment)shelf).removeSelected(item);
					} else {
						cb_p.setChecked(true);
						((AbstractBSMainFragment)shelf).addSelected(item);
					}
				} else {
					if (itemClickListener != null) {
						synchronized (items) {
							// Shelves other than AbstractBSMainFragment count as STATE_NONE, so
							// their clicks always pass.
							int loadState = shelf instanceof AbstractBSMainFragment
									? ((AbstractBSMainFragment)shelf).getLoadState()
									: AbstractBSMainFragment.STATE_NONE;
							// Item clicks pass only while the shelf is not loading.
							if (loadState != AbstractBSMainFragment.STATE_LOADING) {
								itemClickListener.onItemClick(null, view, position, 0);
							}
						}
					}
				}
			}

		};
	}

	public void setItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		this.itemLongClickListener = listener;
	}

	/**
	 * Tints the cover while pressed and clears the tint on release, cancel or outside. It returns
	 * false so click and long-click handling still get the events.
	 */
	protected View.OnTouchListener createTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				ImageView imageView = (ImageView)view.findViewById(R.id.iv_book_img);
				if (imageView == null) return false;

				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					imageView.setColorFilter(highlightFilter);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					imageView.setColorFilter(null);
					break;
				}
				return false;
			}
		};
	}

	/**
	 * Kept as each row's tag. Book rows fill every field except placeholderText, and placeholder
	 * rows fill only placeholderText, so the other type's fields are null.
	 */
	static class ViewHolder {
		ThumbnailView thumbnail;
		ImageView leftIcon;
		ImageView rightIcon;
		ImageView statusBadge;
		TextView titleText;
		TextView subtitleText;
		CheckBox checkBox;
		ImageView countIcon;
		TextView countText;
		/**
		 * Width of the count text at inflation, restored by bindBadges for counts of up to three
		 * characters.
		 */
		int countTextWidth;
		ProgressBar progressBar;
		TextView placeholderText;
		RelativeLayout contentLayout;
		TextView sizeText;
	}

}
