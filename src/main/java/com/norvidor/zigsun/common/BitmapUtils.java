package com.norvidor.zigsun.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.norvidor.zigsun.R;

public class BitmapUtils {
	/** Gap between an image and its reflection, in pixels. */
	private static final int REFLECTION_GAP = 4;

	/**
	 * Drawable id of an icon name such as "icon_tv", read from R.drawable; 0 if there is no such
	 * drawable.
	 */
	public static int getImage(String iconName) {
		try {
			// Looks the field up by reflection on R.drawable, so the name must match exactly. Any
			// failure is logged and gives 0.
			return R.drawable.class.getField(iconName).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static Bitmap getBitmapByImageName(Context context, String imageName) {
		return BitmapFactory.decodeResource(context.getResources(), getImage(imageName));
	}

	/**
	 * Copy of the bitmap with its corners rounded off, radius one eighth of the shorter side.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// 80 x 64 gives a radius of 8 pixels.
		float roundPx = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
		// The output starts fully transparent, so the cut corners stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The image with its mirror image below, half as high and fading out downwards.
	 */
	public static Bitmap createReflectedBitmap(Bitmap srcBitmap) {
		int width = srcBitmap.getWidth();
		int height = srcBitmap.getHeight();
		// 100 high gives a 50 pixel reflection and an output 154 high.
		int reflectionHeight = height / 2;
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// Takes the bottom half and flips it, so the reflection begins with the row nearest the
		// image.
		Bitmap reflection = Bitmap.createBitmap(srcBitmap, 0, height - reflectionHeight, width, reflectionHeight,
				matrix, false);
		Bitmap output = Bitmap.createBitmap(width, height + REFLECTION_GAP + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(srcBitmap, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);
		Paint paint = new Paint();
		// With DST_IN only the gradient's alpha counts. It scales the area below the image from
		// 0x70 at the top to 0 at the bottom.
		paint.setShader(new LinearGradient(0, height, 0, output.getHeight(), 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, output.getHeight(), paint);
		// Already drawn into output, so its pixels can be freed.
		reflection.recycle();
		return output;
	}
}
