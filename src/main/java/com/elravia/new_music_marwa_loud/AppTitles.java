/*
 * Resolves the app title through the label resource id in the application info; getTitle expects
 * that id as its index.
 */
package com.elravia.new_music_marwa_loud;

import android.content.Context;

/**
 * The app's title, named by the index of its label's string resource.
 */
public class AppTitles {
	public static int getIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getTitle(Context context, int index) {
		return context.getString(index);
	}
}
