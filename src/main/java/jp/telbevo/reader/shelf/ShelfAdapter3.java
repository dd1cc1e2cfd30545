/*
 * Adapter over a list of BookEntry objects that shows each entry either as a book row, with title,
 * detail and checkbox, or as a single-line heading, chosen by isRead(). Selection is tracked by
 * title key in a checkedItems list that is supplied from outside and that this class only reads.
 * Checkbox clicks and selectItem both go through updateSelection, which reports the position and
 * its toggled state to the ShelfSelectionListener. The two view types keep convertView reuse
 * within a single layout.
 */
package jp.telbevo.reader.shelf;

import app.model.BookEntry;
import app.util.StringUtils;

import jp.telbevo.reader.R;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 本のアイテムと見出しの2種類のレイアウトを切り替えて表示するアダプタ。
 */
public class ShelfAdapter3 extends BaseAdapter {
	/**
	 * A raw list in which every element is cast to BookEntry.
	 */
	private ArrayList items = null;

	/** 選択中のアイテム */
	private ArrayList checkedItems = null;

	/**
	 * Receives the position and the state the entry would have after toggling.
	 */
	private ShelfSelectionListener selectionListener;
	protected LayoutInflater inflater;

	/**
	 * Stored as the row view's tag. The fields belonging to the other view type are set to null.
	 */
	static class ViewHolder {
		/** 本のタイトル */
		TextView titleView;
		/** 本のサブタイトル */
		TextView detailView;
		/** 選択状態のチェックボックス */
		CheckBox checkBox;
		/** 見出し */
		TextView labelView;
	}

	/**
	 * コンストラクタ。
	 * @param items データアイテムアレイ。
	 */
	public ShelfAdapter3(ArrayList items) {
		super();
		this.items = items;
	}

	/**
	 * アイテム選択の更新を通知する。
	 * @param position アイテムポジション
	 * @param showToast 一覧を再描画するかどうか
	 */
	static void notifySelection(ShelfAdapter3 adapter, int position, boolean showToast) {
		adapter.updateSelection(position, showToast);
	}

	/**
	 * 見出しのviewを生成して返す。
	 * @param holder ビューを保持するホルダー
	 * @return 見出しのview
	 */
	private View createTitleView(ViewHolder holder) {
		View view = inflater.inflate(2131493128, null);

		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		view.setLongClickable(false);

		holder.titleView = null;
		holder.detailView = null;
		holder.checkBox = null;

		TextView textView = (TextView)view.findViewById(R.id.text);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		holder.labelView = textView;

		return view;
	}

	/**
	 * アイテムのviewを生成して返す。
	 * @param holder ビューを保持するホルダー
	 * @return アイテムのview
	 */
	private View createItemView(ViewHolder holder) {
		View view = inflater.inflate(2131493003, null);
		holder.titleView = (TextView)view.findViewById(R.id.title);
		holder.detailView = (TextView)view.findViewById(R.id.detail);
		holder.checkBox = (CheckBox)view.findViewById(R.id.mycheckbox);
		holder.labelView =  null;
		return view;
	}

	/**
	 * アイテム選択を更新する。
	 * @param position アイテムポジション
	 * @param showToast 一覧を再描画するかどうか
	 */
	private void updateSelection(int position, boolean showToast) {
		boolean selection = false;
		if (checkedItems != null) {
			String titleKey = ((BookEntry)items.get(position)).getTitleKey();
			// The result is the opposite of the current membership: a key already in the list
			// gives false. The list itself is not changed here. With no checkedItems, the result
			// stays false.
			selection = !checkedItems.contains(titleKey);
		}

		// selectItem passes true to redraw the list. The checkbox path passes false, because a
		// CheckBox toggles its own display when clicked.
		if (showToast) {
			notifyDataSetChanged();
		}
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(position, selection);
		}
	}

	public void setCheckedItems(ArrayList checkedItems) {
		this.checkedItems = checkedItems;
	}

	public void setSelectionListener(ShelfSelectionListener listener) {
		this.selectionListener = listener;
	}

	public void selectItem(int position) {
		updateSelection(position, true);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = 0;
		// A null list or a position past the end falls back to type 0.
		if (items != null && position < items.size()) {
			if (((BookEntry)items.get(position)).isRead()) {
				viewType = 1;
			} else {
				viewType = 0;
			}
		}
		return viewType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;

		// The inflater is refreshed from the parent's context on every call; both create methods
		// depend on it.
		inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			holder = new ViewHolder();
			int viewType = getItemViewType(position);

			if (viewType == 0) {
				v = createItemView(holder);
				v.setOnTouchListener(null);
				// The background is set only when an item row is first created.
				v.setBackgroundResource(2131099787);
			} else {
				v = createTitleView(holder);
			}
			v.setTag(holder);

		} else {
			v = convertView;
			holder = (ViewHolder)v.getTag();
		}

		// データ設定
		BookEntry book = (BookEntry)items.get(position);
		String titleKey = book.getTitleKey();
		// A null key becomes "", so a heading shows empty text.
		if (titleKey == null) {
			titleKey = "";
		}
		if (items != null && position < items.size()) {
			int viewType = getItemViewType(position);

			if (viewType == 0) {
				holder.titleView.setText(book.getSampleKey());
				holder.detailView.setText(StringUtils.replaceRegex(book.getContentsKey(), "\\|", " / "));

				boolean checked = false;
				if (checkedItems != null) {
					titleKey = ((BookEntry)items.get(position)).getTitleKey();
					checked = checkedItems.contains(titleKey);
				}
				holder.checkBox.setChecked(checked);

				// チェックボックスの状態更新用にポジションを持たせる
				holder.checkBox.setTag(Integer.valueOf(position));
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View checkbox) {
						// クリックされた位置の選択状態を更新する
						int clickedPosition = ((Integer)checkbox.getTag()).intValue();
						notifySelection(ShelfAdapter3.this, clickedPosition, false);
					}
				});
			} else {
				// A heading row shows the entry's title key as its text.
				holder.labelView.setText(titleKey);
			}
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		// This count must cover the 0 and 1 returned by getItemViewType.
		return 2;
	}
}
