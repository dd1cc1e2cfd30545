package jp.co.welvimex.android.epubviewer.libs.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the table of contents: a title and the page it leads to.
 */
public class IndexAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<Integer> mNumbers = new ArrayList<Integer>();
	private final List<String> mTitles = new ArrayList<String>();
	private final List<Integer> mPageIndexes = new ArrayList<Integer>();

	public IndexAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void clear() {
		mNumbers.clear();
		mTitles.clear();
		mPageIndexes.clear();
		notifyDataSetChanged();
	}

	/**
	 * Adds a row.
	 *
	 * @param no row number
	 * @param title title shown
	 * @param pageIndex page the row leads to
	 */
	public void setIndexList(int no, String title, int pageIndex) {
		mNumbers.add(no);
		mTitles.add(title);
		mPageIndexes.add(pageIndex);
		notifyDataSetChanged();
	}

	/**
	 * @return the page index of each row, by row position
	 */
	public List<Integer> getIndexNumber() {
		return mPageIndexes;
	}

	@Override
	public int getCount() {
		return mTitles.size();
	}

	@Override
	public Object getItem(int position) {
		return mTitles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mNumbers.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		view.setText(mTitles.get(position));
		return view;
	}
}
