package com.norvidor.zigsun.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.norvidor.zigsun.R;

/**
 * Vertical wheel picker showing the items of a WheelAdapter. The item in the middle, drawn over
 * wheel_val, is the current one; dragging turns the wheel one item per item height and the
 * release snaps it to the nearest item. A cyclic wheel wraps from the last item to the first.
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter mAdapter;
	private int mCurrentItem = 0;
	private boolean mCyclic = false;
	/** Pixels the wheel is dragged away from the current item, positive downwards. */
	private int mScrollOffset = 0;
	private float mLastY;
	private final Paint mPaint;
	private final Drawable mCenterDrawable;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
				context.getResources().getDisplayMetrics()));
		mCenterDrawable = context.getResources().getDrawable(R.drawable.wheel_val);
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * An index outside the adapter's range wraps on a cyclic wheel and is ignored otherwise.
	 */
	public void setCurrentItem(int index) {
		// An adapter must be set first. On a cyclic wheel it must also hold items, since the wrap
		// below divides by count.
		int count = mAdapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!mCyclic) {
				return;
			}
			// This wraps both ways. With 10 items, -1 becomes 9 and 12 becomes 2.
			index = (index % count + count) % count;
		}
		mCurrentItem = index;
		invalidate();
	}

	private int getItemHeight() {
		return (int) (mPaint.getTextSize() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width allows for the longest item plus two characters of margin, all at the width of
		// "0". With no adapter or a negative maximum, two characters are assumed.
		int length = mAdapter == null || mAdapter.getMaximumLength() < 0 ? 2 : mAdapter.getMaximumLength();
		int width = (int) (mPaint.measureText("0") * (length + 2));
		int height = getItemHeight() * VISIBLE_ITEMS;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		int center = getHeight() / 2;
		mCenterDrawable.setBounds(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2);
		mCenterDrawable.draw(canvas);
		int count = mAdapter.getItemsCount();
		// Subtracting the mean of ascent and descent centres the text's height on the row's line.
		float textCenter = (mPaint.descent() + mPaint.ascent()) / 2;
		// One extra row is drawn past each visible edge so that rows pulled in by mScrollOffset
		// show before the wheel turns. With 5 visible items, i runs from -3 to 3.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = mAdapter.getItem(index);
			if (text != null) {
				canvas.drawText(text, getWidth() / 2, center + i * itemHeight + mScrollOffset - textCenter, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return false;
		}
		int itemHeight = getItemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			// Stops a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			mScrollOffset += (int) (event.getY() - mLastY);
			mLastY = event.getY();
			// Dragging up by one item height brings the next item to the middle.
			while (mScrollOffset <= -itemHeight && turn(1)) {
				mScrollOffset += itemHeight;
			}
			while (mScrollOffset >= itemHeight && turn(-1)) {
				mScrollOffset -= itemHeight;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release the wheel snaps. More than half an item of drag turns it one more step;
			// otherwise it settles back on the current item.
			if (mScrollOffset < -itemHeight / 2) {
				turn(1);
			} else if (mScrollOffset > itemHeight / 2) {
				turn(-1);
			}
			mScrollOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Moves the current item by step; at an end of a non-cyclic wheel the drag is stopped there.
	 */
	private boolean turn(int step) {
		int index = mCurrentItem + step;
		if (!mCyclic && (index < 0 || index >= mAdapter.getItemsCount())) {
			mScrollOffset = 0;
			return false;
		}
		setCurrentItem(index);
		return true;
	}
}
