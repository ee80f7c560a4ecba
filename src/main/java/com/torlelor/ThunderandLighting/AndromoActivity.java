package com.torlelor.ThunderandLighting;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout and the action bar, and hands the
 * toolbar's colours to the subclass once its views are in place.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether up navigation leads somewhere: only when the screen was opened from another
	 * one of the task, not as the task's root.
	 */
	static class ParentChecker {
		boolean check(Activity activity, String style) {
			return !activity.isTaskRoot();
		}
	}

	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isParentReachable();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isDetailActivity();

	// Sets the subclass's layout.
	protected abstract void setContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar's colour is the theme's primary colour; what stands on it takes the text
		// colour of the toolbar theme.
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		int toolbarColor = toolbarTheme != 0 ? ThemeUtils.readColor(ThemeUtils.resolveStyle(this, toolbarTheme)) : -1;
		onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), toolbarColor);
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	// swatchColor and toolbarColor are -1 when there is none.
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
	}

	public void onDelayedAdLoad() {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}
}
