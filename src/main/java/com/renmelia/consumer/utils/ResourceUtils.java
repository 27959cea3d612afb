/*
 * Resource helpers that read a typed array of resource ids, read a raw resource into one string,
 * and look up the platform status bar height.
 */
package com.renmelia.consumer.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ResourceUtils {

	public static int[] getResourceIds(final Resources resources, final int arrayResId) {
		final TypedArray typed = resources.obtainTypedArray(arrayResId);
		try {
			int[] result = new int[typed.length()];
			for (int i = 0; i < result.length; ++i) {
				// Entries that are not resource references come back as -1.
				result[i] = typed.getResourceId(i, -1);
			}
			return result;
		} finally {
			// Recycling in finally returns the TypedArray even when reading fails.
			typed.recycle();
		}
	}

	public static String readRawResource(Context context, int resourceId) {
		BufferedReader reader = null;
		final StringBuilder builder = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(
					resourceId)));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators and no separator is added, so a resource with
				// lines "a" and "b" comes back as "ab".
				builder.append(line);
			}
			return builder.toString();
		} catch (Exception e) {
			// Any failure returns null rather than partial text.
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		final Resources resources = context.getResources();
		final int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform has no such dimension, which leaves the height
		// at 0.
		if (resourceId > 0) {
			result = resources.getDimensionPixelSize(resourceId);
		}
		return result;
	}

}
