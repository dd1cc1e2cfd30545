/*
 * Shows a list of ResourceChoice items as rows, each with a localized label and a check image that
 * appears only when the item is checked. Rows come from one layout and are recycled through
 * convertView, so every bind sets both the text and the image visibility.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.telbevo.reader.R;

/**
 * 
 * ResourceChoice をラベルとチェック画像で表示するアダプタークラスです。
 *
 */
public class ResourceChoiceAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Passing 0 as the layout resource is harmless because getView inflates its own layout. The
	 * objects list must hold ResourceChoice instances, since getView casts each item to that type.
	 */
	public ResourceChoiceAdapter(Context context, List objects) {
		super(context, 0, objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled view already has the child views, so it is inflated only when convertView is
		// null.
		View view = ((convertView == null)?inflater
				.inflate(R.layout.shelf_choice_item_view_convertable, parent, false):convertView);
		ResourceChoice choice = (ResourceChoice) getItem(position);
		
		((TextView) view.findViewById(R.id.choice))
				.setText(context.getString(choice.getLabelResId()));

		final ImageView checkImage = (ImageView) view.findViewById(R.id.check_image);
		// Both branches set the visibility because a recycled row may still carry the previous
		// item's state. GONE also removes the image's space from the layout.
		if(choice.getChecked()){
			checkImage.setVisibility(View.VISIBLE);
		}else{
			checkImage.setVisibility(View.GONE);
		}

		return view;
	}

}
