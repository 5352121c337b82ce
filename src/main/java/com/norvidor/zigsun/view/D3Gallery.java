package com.norvidor.zigsun.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery that turns the items beside the centre one away about the vertical axis and pushes
 * them back, so the row looks like a 3D cover flow.
 */
public class D3Gallery extends Gallery {
	private static final int MAX_ROTATION_ANGLE = 60;
	private static final int MAX_ZOOM = -120;
	private final Camera mCamera = new Camera();

	public D3Gallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, Gallery never calls getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCenter = child.getLeft() + child.getWidth() / 2;
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		// Zero width would divide by zero; the centred child is drawn flat.
		if (child.getWidth() == 0 || childCenter == center) {
			transformImage(child, t, 0);
		} else {
			// The angle grows with the distance from the centre, one child width giving the most.
			int angle = (int) ((float) (center - childCenter) / child.getWidth() * MAX_ROTATION_ANGLE);
			// For example, a child 50px left of centre with width 100 gives 30 degrees. Two widths
			// away is clamped to 60.
			if (Math.abs(angle) > MAX_ROTATION_ANGLE) {
				angle = angle < 0 ? -MAX_ROTATION_ANGLE : MAX_ROTATION_ANGLE;
			}
			transformImage(child, t, angle);
		}
		return true;
	}

	private void transformImage(View child, Transformation t, int angle) {
		Matrix matrix = t.getMatrix();
		int width = child.getWidth();
		int height = child.getHeight();
		mCamera.save();
		// Depth grows with the angle: 30 degrees gives 60, and 60 degrees gives 120.
		mCamera.translate(0, 0, Math.abs(angle) * -MAX_ZOOM / MAX_ROTATION_ANGLE);
		mCamera.rotateY(angle);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Shifting before and after makes the rotation turn about the child's centre, not its
		// corner.
		matrix.preTranslate(-width / 2f, -height / 2f);
		matrix.postTranslate(width / 2f, height / 2f);
	}
}
