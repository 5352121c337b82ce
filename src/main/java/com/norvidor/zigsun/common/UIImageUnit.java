/*
 * Loads drawables for view backgrounds and bitmaps either from an installed skin package, named by
 * the stored skin type, or from the app's own resources. A skin is reached through
 * createPackageContext, and the same resource id is looked up in its resources, so the skin must
 * define that id. If the skin package is not installed, a toast is shown and the app's own
 * drawable is used instead. drawableToBitmap renders a drawable into a bitmap of its intrinsic
 * size.
 */
package com.norvidor.zigsun.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import com.norvidor.zigsun.R;

public class UIImageUnit {
    public Context context;

    public UIImageUnit(Context context) {
        this.context = context;
    }

    /**
     * Catches only NameNotFoundException, so a skin package that is installed but lacks the id
     * throws Resources.NotFoundException to the caller.
     */
    @SuppressWarnings("deprecation")
    public void initUIBg(View bodyLayout, int background) {
        String skin = SharedPreferencesUnit.getSkinType();
        // 如果设置了皮肤则从皮肤包的上下文取资源，否则用当前context取资源
        if (skin != null) {
            try {
                Context skinContext = context.createPackageContext(
                        skin,
                        Context.CONTEXT_IGNORE_SECURITY);
                Drawable drawable = skinContext.getResources().getDrawable(
                        background);
                bodyLayout.setBackgroundDrawable(drawable);
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(context, R.string.error_get_skin,
                        Toast.LENGTH_SHORT).show();
                bodyLayout.setBackgroundDrawable(context.getResources()
                        .getDrawable(background));
                e.printStackTrace();
            }
        } else {
            bodyLayout.setBackgroundDrawable(context.getResources()
                    .getDrawable(background));
        }
    }

    /**
     * Static, so the caller passes a Context; SharedPreferencesUnit.init must already have run,
     * because getSkinType reads its static preferences.
     */
    public static Bitmap toBitmap(Context context, int resId) {
        Bitmap bitmap;
        String skin = SharedPreferencesUnit.getSkinType();
        if (skin != null) {
            // 如果设置皮肤将皮肤的上下文传回，如果无皮肤，则用context容器取皮肤
            try {
                Context skinContext = context.createPackageContext(
                        skin,
                        Context.CONTEXT_IGNORE_SECURITY);
                Drawable drawable = skinContext.getResources().getDrawable(
                        resId);
                bitmap = drawableToBitmap(drawable);
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(context, R.string.error_get_skin,
                        Toast.LENGTH_SHORT).show();
                bitmap = drawableToBitmap(context.getResources().getDrawable(
                        resId));
            }
        } else {
            bitmap = drawableToBitmap(context.getResources().getDrawable(resId));
        }
        return bitmap;
    }

    /**
     * Uses ARGB_8888 unless the drawable reports itself opaque, in which case RGB_565 takes 2
     * bytes per pixel instead of 4; a 100x100 opaque drawable needs 20,000 bytes rather than
     * 40,000. A drawable with no intrinsic size reports -1, and createBitmap rejects that width.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap
                .createBitmap(
                        width,
                        height,
                        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // The drawable paints into its bounds, so without setting them the bitmap would stay
        // empty.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
