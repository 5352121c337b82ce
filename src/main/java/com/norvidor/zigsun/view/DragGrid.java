/*
 * GridView that lets an item be dragged out of the grid. onInterceptTouchEvent records each down
 * point, and a long press calls startDrag, which sets mDragging, snapshots the item into a
 * floating ImageView added to the window and tells the listener which position moved. While
 * mDragging is set, the grid takes every touch event: moves reposition the image, and an up
 * removes it and reports the raw release point. A cancel removes the image without reporting a
 * point.
 */
package com.norvidor.zigsun.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Grid whose items can be dragged out: a long press on an item starts the drag (an image of
 * the item follows the finger), and the release reports the raw screen point.
 */
public class DragGrid extends GridView {

	/**
	 * Callback pair for one drag: startMove when it begins, endMove on release.
	 */
	public interface OnItemSlidListener {
		void startMove(int position);

		/**
		 * x and y are raw screen coordinates, not grid coordinates.
		 */
		void endMove(int x, int y);
	}

	private OnItemSlidListener mOnItemSlidListener;
	/**
	 * Set by startDrag and cleared by stopDrag; while true the grid steals all touch events from
	 * its children.
	 */
	private boolean mDragging = false;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mDragParams;
	private ImageView mDragImageView;
	/** Touch point inside the dragged item, so the image keeps its place under the finger. */
	private int mOffsetX;
	private int mOffsetY;
	/**
	 * Grid-relative down point, kept because the long-click callback gives no touch position.
	 */
	private int mDownX;
	private int mDownY;

	public DragGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Returning true consumes the long press, so no item click follows it.
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startDrag(view, position);
				return true;
			}
		});
	}

	public void setOnItemSlidListener(OnItemSlidListener onItemSlidListener) {
		mOnItemSlidListener = onItemSlidListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Each new gesture updates the down point that a later long press will use.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = (int) ev.getX();
			mDownY = (int) ev.getY();
		}
		// Once dragging, the events go to onTouchEvent below instead of the children.
		return mDragging || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			// When not dragging, the grid behaves as a plain GridView.
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The image is null when the item had zero size; the drag still runs, just with
			// nothing to move.
			if (mDragImageView != null) {
				// Raw position minus the offset keeps the grabbed point under the finger: a finger
				// at raw x 400 with offset 50 puts the image at x 350.
				mDragParams.x = (int) ev.getRawX() - mOffsetX;
				mDragParams.y = (int) ev.getRawY() - mOffsetY;
				mWindowManager.updateViewLayout(mDragImageView, mDragParams);
			}
			break;
		case MotionEvent.ACTION_UP:
			// The image is removed before the listener runs, so the listener sees the grid without
			// the overlay.
			stopDrag();
			if (mOnItemSlidListener != null) {
				mOnItemSlidListener.endMove((int) ev.getRawX(), (int) ev.getRawY());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel ends the drag without calling endMove.
			stopDrag();
			break;
		}
		// While dragging, every event is consumed, including ones not handled above.
		return true;
	}

	private void startDrag(View item, int position) {
		mDragging = true;
		// Offset of the touch inside the item; a down at x 150 on an item whose left is 100 gives
		// 50.
		mOffsetX = mDownX - item.getLeft();
		mOffsetY = mDownY - item.getTop();
		// Bitmap.createBitmap throws for a zero width or height, so an item that is not laid out
		// gets no image.
		if (item.getWidth() > 0 && item.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
			// The item draws itself into the bitmap, giving an image of its current look.
			item.draw(new Canvas(bitmap));
			int[] location = new int[2];
			item.getLocationOnScreen(location);
			mDragParams = new WindowManager.LayoutParams();
			mDragParams.gravity = Gravity.TOP | Gravity.LEFT;
			// The image starts exactly over the item's screen position, before any move.
			mDragParams.x = location[0];
			mDragParams.y = location[1];
			mDragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mDragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// Not touchable so touches keep going to the grid under it; layout in screen so x and
			// y match the raw coordinates used in moves.
			mDragParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			// A translucent format keeps the item's transparent areas transparent.
			mDragParams.format = PixelFormat.TRANSLUCENT;
			mDragImageView = new ImageView(getContext());
			mDragImageView.setImageBitmap(bitmap);
			mWindowManager.addView(mDragImageView, mDragParams);
		}
		if (mOnItemSlidListener != null) {
			// The listener is told even when no image could be made.
			mOnItemSlidListener.startMove(position);
		}
	}

	private void stopDrag() {
		// stopDrag can run twice safely, since the image is nulled after removal.
		mDragging = false;
		if (mDragImageView != null) {
			mWindowManager.removeView(mDragImageView);
			mDragImageView = null;
		}
	}
}
