package com.norvidor.zigsun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvidor.zigsun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Values for a CustomGallery picker: the air conditioner temperatures 16 to 30, or the caller's
 * list. The gallery is endless: getCount is very large and position p shows value p % size, so
 * callers start at a middle position and scroll both ways.
 */
public class AcTemAdapter extends BaseAdapter {
	private static final int MIN_TEM = 16;
	private static final int MAX_TEM = 30;

	private Context mContext;
	private List<String> mList;

	public AcTemAdapter(Context context) {
		mContext = context;
		mList = new ArrayList<String>();
		// Inclusive range: 15 values, "16" to "30".
		for (int tem = MIN_TEM; tem <= MAX_TEM; tem++) {
			mList.add(String.valueOf(tem));
		}
	}

	public AcTemAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE positions make the gallery practically endless. The item id is the raw
		// position.
		return Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// With the 15 temperatures, position 17 shows "18". The list must not be empty, or the
		// modulo throws ArithmeticException.
		return mList.get(position % mList.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.galley_item_layout, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.text);
		text.setText((String) getItem(position));
		return convertView;
	}
}
