package com.dalvodex.mdee;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the section screens: sets their layout through the setContentView() hook, makes the
 * layout's Toolbar (@id/toolbar) the action bar, themed from the attribute toolbar_theme, and
 * hands the toolbar's colours to onToolbarSwatchReady once the screen's own onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Toolbar background and title colours handed to onToolbarSwatchReady; -1 = none. */
	private int toolbarColor = -1;
	private int toolbarTextColor = -1;

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens that Up may lead to. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar == null) {
			return;
		}
		if (!isToolbarEnabled()) {
			toolbar.setVisibility(View.GONE);
			return;
		}
		toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			ContextThemeWrapper themed = new ContextThemeWrapper(this, themeId);
			toolbarColor = ThemeUtils.resolveColor(themed, R.attr.colorPrimary);
			toolbarTextColor = ThemeUtils.getThemeBaseColor(themed.getTheme());
			toolbar.setBackgroundColor(toolbarColor);
			toolbar.setTitleTextColor(toolbarTextColor);
			toolbar.setSubtitleTextColor(ThemeUtils.getSecondaryColor(themed.getTheme(), toolbarTextColor));
		}
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		tint(toolbar.getOverflowIcon());
		tint(toolbar.getNavigationIcon());
	}

	/** Runs after the screen's onCreate, when its views (the inflated music controls) exist. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(toolbarColor, toolbarTextColor);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** Called once the screen has been laid out, when an ad may load without delaying it. */
	public void onDelayedAdLoad() {
	}

	/**
	 * The toolbar's colours: primaryColor its background, tintColor its title and icons; -1 when
	 * the screen has no toolbar or no toolbar theme sets the colour.
	 */
	protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	/**
	 * Finishes the options menu that the screen inflated: its icons take the toolbar's title
	 * colour. The app adds no items of its own; the flag is not used.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		for (int i = 0; i < menu.size(); i++) {
			tint(menu.getItem(i).getIcon());
		}
		return true;
	}

	/** Up leads to the first parent screen named in getParentClassNamesArray(). */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ComponentName parent = NavigationHelper.findParent(this);
			if (parent != null) {
				startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void tint(Drawable icon) {
		if (icon != null && toolbarTextColor != -1) {
			icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Finds whether Up can reach a parent screen. */
	public static class NavigationHelper {

		public NavigationHelper() {
		}

		/** True when activity names a parent screen of this app and the style is "material". */
		public boolean isReachable(Activity activity, String navStyle) {
			return "material".equals(navStyle) && findParent(activity) != null;
		}

		private static ComponentName findParent(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names == null) {
				return null;
			}
			for (String name : names) {
				if (name.equals(activity.getClass().getName())) {
					continue;
				}
				ComponentName component = new ComponentName(activity, name);
				try {
					activity.getPackageManager().getActivityInfo(component, 0);
					return component;
				} catch (PackageManager.NameNotFoundException e) {
					// not a screen of this app
				}
			}
			return null;
		}
	}
}
