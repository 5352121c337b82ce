/*
 * Builds a bottom-aligned, full-width Dialog whose ListView shows an optional title row, one row
 * per item and a final cancel row. The adapter shifts positions by titleRows, so the title sits at
 * position 0 when present and cannot be clicked. A click dismisses the dialog and reports the item
 * index, with the cancel row reported as items.length. The dialog is returned unshown, so the
 * caller must call show on it.
 */
package com.norvidor.zigsun.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvidor.zigsun.R;

/**
 * Menu sheet shown at the bottom of the screen: an optional title row, one row per item and a
 * cancel row.
 */
public class MMAlert {

	/**
	 * Receives the index of the clicked row, not counting the title row.
	 */
	public interface OnAlertSelectId {
		/**
		 * @param whichButton index into the items; the cancel row gives items.length
		 */
		void onClick(int whichButton);
	}

	/**
	 * @param exit text of the cancel row; null shows R.string.cancel
	 */
	public static Dialog showAlert(final Context context, final String title, final String[] items, String exit,
			final OnAlertSelectId alertDo, DialogInterface.OnCancelListener cancelListener) {
		// Used for the last row's text.
		final String cancel = exit == null ? context.getString(R.string.cancel) : exit;
		final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.alert_dialog_menu_layout, null);
		ListView list = (ListView) layout.findViewById(R.id.content_list);
		// 0 or 1; every position is shifted by it to get an item index.
		final int titleRows = title == null ? 0 : 1;
		list.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				// Title, items and cancel row: a title with 3 items gives 5 rows, and no title
				// with an empty array gives just the cancel row.
				return titleRows + items.length + 1;
			}

			@Override
			public Object getItem(int position) {
				// Positions below titleRows are the title, the next items.length rows are items,
				// and the one row left is cancel.
				if (position < titleRows) {
					return title;
				}
				if (position - titleRows < items.length) {
					return items[position - titleRows];
				}
				return cancel;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public boolean isEnabled(int position) {
				// The title row is disabled, so it can never reach the click listener.
				return position >= titleRows;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int layoutId;
				if (position < titleRows) {
					layoutId = R.layout.alert_dialog_menu_list_layout_title;
				} else if (position - titleRows < items.length) {
					layoutId = R.layout.alert_dialog_menu_list_layout;
				} else {
					layoutId = R.layout.alert_dialog_menu_list_layout_cancel;
				}
				// Each row is inflated fresh instead of reusing convertView, since the three row
				// kinds use different layouts.
				View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
				((TextView) view.findViewById(R.id.popup_text)).setText((String) getItem(position));
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog closes before the callback runs.
				dlg.dismiss();
				if (alertDo != null) {
					// With a title and 3 items, the cancel row at position 4 reports 3. A dismiss
					// does not fire the cancel listener, so the cancel row only reaches alertDo.
					alertDo.onClick(position - titleRows);
				}
			}
		});

		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Together with the full width, this anchors the sheet to the bottom edge;
		// onWindowAttributesChanged applies it.
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		// A touch outside or the back key cancels the dialog, which runs cancelListener and not
		// alertDo.
		dlg.setCanceledOnTouchOutside(true);
		if (cancelListener != null) {
			dlg.setOnCancelListener(cancelListener);
		}
		dlg.setContentView(layout);
		return dlg;
	}
}
