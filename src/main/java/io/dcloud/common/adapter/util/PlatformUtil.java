/*
 * Bundles are the app's private SharedPreferences files, opened by name through
 * AndroidResources.sContext, so initAndroidResources must run first. The other helpers call a
 * public no-argument method by reflection and render a view, or part of it, into a bitmap.
 */
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Preference bundles of the application, and small reflective helpers.
 */
public class PlatformUtil {

	public static SharedPreferences getOrCreateBundle(String name) {
		return AndroidResources.sContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getBundleData(String bundle, String key) {
		// A key that isn't there reads as null.
		return getOrCreateBundle(bundle).getString(key, null);
	}

	public static void setBundleData(String bundle, String key, String value) {
		setBundleData(getOrCreateBundle(bundle), key, value);
	}

	public static void setBundleData(SharedPreferences sp, String key, String value) {
		// commit writes synchronously, so the value is on disk when this returns; its boolean
		// result is dropped.
		sp.edit().putString(key, value).commit();
	}

	public static void removeBundleData(String bundle, String key) {
		getOrCreateBundle(bundle).edit().remove(key).commit();
	}

	/** Calls the public no-argument method of that class on target; null when it can't. */
	public static Object invokeMethod(String className, String methodName, Object target) {
		try {
			// getMethod finds only public methods, inherited ones included; any failure, including
			// an exception thrown by the method itself, gives null.
			Method method = Class.forName(className).getMethod(methodName);
			return method.invoke(target);
		} catch (Exception e) {
			return null;
		}
	}

	/** Draws the view, or the clip of it, into a new bitmap. */
	public static Bitmap captureView(View view, boolean wholeView, boolean scale, Rect clip, String config) {
		int w = view.getWidth(), h = view.getHeight();
		// A view not yet laid out has zero size, which createBitmap would reject.
		if (w <= 0 || h <= 0) {
			return null;
		}
		// Only the exact text RGB565 selects the 16-bit format; anything else, null included,
		// gives ARGB_8888.
		Bitmap.Config c = "RGB565".equals(config) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		Bitmap whole = Bitmap.createBitmap(w, h, c);
		view.draw(new Canvas(whole));
		if (wholeView || clip == null) {
			return whole;
		}
		Rect r = new Rect(clip);
		// The clip is in the parent's coordinates, and shifting it makes it relative to the
		// bitmap: a view at left 10, top 20 with clip (15,25)-(45,65) gives (5,5)-(35,45).
		r.offset(-view.getLeft(), -view.getTop());
		// intersect also trims r to the bitmap, so the cut never reads outside it; a clip that
		// lies wholly outside gives null.
		if (!r.intersect(0, 0, w, h)) {
			return null;
		}
		return Bitmap.createBitmap(whole, r.left, r.top, r.width(), r.height());
	}
}
