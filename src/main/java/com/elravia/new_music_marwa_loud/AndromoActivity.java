/*
 * Gives every playlist screen a common lifecycle. onCreate asks the subclass for its layout,
 * installs the toolbar found as R.id.toolbar when the subclass enables it, and schedules
 * onDelayedAdLoad on the window's decor view. onPostCreate then reports the toolbar colours to
 * onToolbarSwatchReady, and onDestroy cancels the delayed call. Up navigation finds its parent by
 * trying the class names the subclass supplies, in order, until one loads.
 */
package com.elravia.new_music_marwa_loud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate sets the screen's content view and installs its toolbar;
 * Up leads to the parent screen the screen names.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * How long after onCreate the screen gets its second chance to load its ad.
	 */
	private static final long DELAYED_AD_LOAD_MS = 3000;
	/**
	 * Null when the toolbar is disabled or the layout has none; onPostCreate reports colours only
	 * when it is set.
	 */
	private Toolbar toolbar;
	/**
	 * One instance is kept so onDestroy can remove exactly the callback that onCreate posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Fully qualified class names, tried in order by getParentClass; the first that loads becomes
	 * the Up target.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * Gates both the Up arrow in onCreate and the home handling in onOptionsItemSelected.
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout; it holds the toolbar as @id/toolbar.
	 */
	protected abstract void setContentView();

	/**
	 * Called once the toolbar's colours are known, with its background colour and its text colour;
	 * -1 stands for none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/**
	 * Runs a while after onCreate, as a second chance to load the screen's ad.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before findViewById can see the toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// getSupportActionBar is set by the line above, so the Up arrow follows
				// isParentReachable alone.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
		// Posting to the decor view ties the callback to this window's message queue; onDestroy
		// removes it.
		getWindow().getDecorView().postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
	}

	/**
	 * The screen's own onCreate has built its views by now, so they can take the toolbar's colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			// A toolbar background that is not a plain colour, such as an image or gradient,
			// reports -1 as its colour.
			onToolbarSwatchReady(toolbar.getBackground() instanceof ColorDrawable
					? ((ColorDrawable) toolbar.getBackground()).getColor() : -1,
					ThemeUtils.getPrimaryTextColor(toolbar.getContext()));
		}
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, so a pending delayed ad load never runs on a destroyed
		// screen.
		getWindow().getDecorView().removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(@StringRes int titleId) {
		setTitle(titleId);
	}

	/**
	 * Finishes the screen's menu after it has inflated its items; the flag (false on every screen)
	 * changes nothing here. Returns true so the menu shows.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home without a reachable parent falls through to the superclass.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			NavUtils.navigateUpTo(this, new Intent(this, getParentClass()));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first class named by getParentClassNamesArray that exists, or null.
	 */
	private Class<?> getParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				// Returns at the first name that loads; e.g. with names {A, B} where A is missing,
				// B's class is returned.
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// Try the next name.
			}
		}
		return null;
	}

	public static class ActivityHelper {
		/**
		 * Whether Up leads somewhere: the screen names a parent screen that exists. Every screen
		 * asks with the "material" style, whose toolbar shows Up; the style changes nothing else.
		 */
		public boolean isParentReachable(Activity activity, String style) {
			// Any activity that is not an AndromoActivity gives false.
			return activity instanceof AndromoActivity && ((AndromoActivity) activity).getParentClass() != null;
		}
	}
}
