package com.norvidor.zigsun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Gallery used as a value picker in the temperature and interval dialogs.
 */
public class CustomGallery extends Gallery {

	/**
	 * Only inflated from layouts; no context-only constructor exists.
	 */
	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
