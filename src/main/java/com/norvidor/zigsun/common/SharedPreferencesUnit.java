/*
 * Gives static access to five app-private SharedPreferences files: skin package, per-MAC
 * positions, menu position, vibration and one more opened here. init must run before any other
 * method, because each method reads a static field that stays null until then. Every write uses
 * commit, which saves synchronously before returning.
 */
package com.norvidor.zigsun.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUnit {
    private static SharedPreferences mSkinSharedPreferences;
    private static SharedPreferences mPositonPreferences;
    private static SharedPreferences mMenuPositonPreferences;
    private static SharedPreferences mSinaPreferences;
    private static SharedPreferences mVibratePreferences;
    /**
     * The key under which the skin package name is stored in shared_skin.
     */
    private static String KEY_SKIN = "skinType";

    public static void init(Context context) {
        mSkinSharedPreferences = context.getSharedPreferences("shared_skin",
                Context.MODE_PRIVATE);
        mPositonPreferences = context.getSharedPreferences("last_position",
                Context.MODE_PRIVATE);
        mMenuPositonPreferences = context.getSharedPreferences("menu_position",
                Context.MODE_PRIVATE);
        mSinaPreferences = context.getSharedPreferences("shared_share",
                Context.MODE_PRIVATE);
        mVibratePreferences = context.getSharedPreferences("shared_vibrat",
                Context.MODE_PRIVATE);
    }

    public static void putVibrat(boolean vibrate) {
        SharedPreferences.Editor editor = mVibratePreferences.edit();
        editor.putBoolean("vibrate", vibrate);
        editor.commit();
    }

    public static boolean getVibrat() {
        // Defaults to true when no value was ever stored, so vibration starts on.
        return mVibratePreferences.getBoolean("vibrate", true);
    }

    public static void putSkinType(String skinType) {
        SharedPreferences.Editor editor = mSkinSharedPreferences.edit();
        editor.putString(KEY_SKIN, skinType);
        editor.commit();
    }

    public static String getSkinType() {
        // Null means no skin is set; UIImageUnit then loads drawables from the app's own
        // resources.
        return mSkinSharedPreferences.getString(KEY_SKIN, null);
    }

    /**
     * Positions are keyed by the MAC string itself, one int per device; getPosition returns 0 for
     * a MAC never stored.
     */
    public static void putNewPosition(String mac, int position) {
        SharedPreferences.Editor editor = mPositonPreferences.edit();
        editor.putInt(mac, position);
        editor.commit();
    }

    public static int getPosition(String mac) {
        return mPositonPreferences.getInt(mac, 0);
    }

    /**
     * Removes every MAC's position at once; resetDB calls it before restoring devices.
     */
    public static void clearPosition() {
        SharedPreferences.Editor editor = mPositonPreferences.edit();
        editor.clear();
        editor.commit();
    }

    public static void putMenuPosition(int position) {
        SharedPreferences.Editor editor = mMenuPositonPreferences.edit();
        editor.putInt("menu", position);
        editor.commit();
    }

    public static int getMenuPosition() {
        return mMenuPositonPreferences.getInt("menu", 0);
    }


    /**
     * Empties the whole shared_skin file, after which getSkinType returns null.
     */
    public static void clearSkinType() {
        SharedPreferences.Editor editor = mSkinSharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

}
