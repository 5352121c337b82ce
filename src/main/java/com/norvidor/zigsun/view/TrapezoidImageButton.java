package com.norvidor.zigsun.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * Image button for the direction pad, whose keys overlap in their bounds. A press on a
 * transparent pixel of the background is not taken, so it reaches the key underneath.
 */
public class TrapezoidImageButton extends ImageButton {

	public TrapezoidImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is tested. Returning false there means this view is sent none of the
		// rest of that gesture, so the later events need no test.
		if (event.getAction() == MotionEvent.ACTION_DOWN && isTransparent((int) event.getX(), (int) event.getY())) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	private boolean isTransparent(int x, int y) {
		Drawable background = getBackground();
		if (background == null || !(background.getCurrent() instanceof BitmapDrawable)
				|| getWidth() == 0 || getHeight() == 0) {
			return false;
		}
		Bitmap bitmap = ((BitmapDrawable) background.getCurrent()).getBitmap();
		// The background is stretched over the view, so the touch point is scaled to the bitmap.
		int bx = x * bitmap.getWidth() / getWidth();
		int by = y * bitmap.getHeight() / getHeight();
		// Integer scaling at the view's far edge, or a touch outside the view, gives a point off
		// the bitmap. Such a point counts as transparent, so the press goes to the key below.
		if (bx < 0 || by < 0 || bx >= bitmap.getWidth() || by >= bitmap.getHeight()) {
			return true;
		}
		return Color.alpha(bitmap.getPixel(bx, by)) == 0;
	}
}
