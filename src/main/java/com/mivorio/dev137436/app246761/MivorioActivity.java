package com.mivorio.dev137436.app246761;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content, sets the toolbar up as the action bar and
 * tells the screen the toolbar's colour once the screen has built its views.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so views built there can already ask for the network state.
		ConnectionUtils.init(this);
		// Must come before findViewById: when the toolbar is enabled, the layout has to contain
		// R.id.toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			// The up arrow is shown only when the screen has a reachable parent.
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * Runs after the subclass's onCreate, so the views it inflates there exist.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 means no colour: there is no toolbar, or colorPrimary gives no resource.
		int color = -1;
		if (toolbar != null) {
			int colorRes = ThemeUtils.getAttributeResId(this, R.attr.colorPrimary);
			// A 0 id is taken to mean the attribute resolves to no resource.
			if (colorRes != 0) {
				color = getResources().getColor(colorRes);
			}
		}
		onToolbarSwatchReady(color, -1);
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			// Without an action bar (toolbar disabled), the window title is set instead.
			setTitle(titleRes);
		}
	}

	protected void onToolbarSwatchReady(int color, int colorPrimary) {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return true;
	}

	public void onDelayedAdLoad() {
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	public static class ParentHelper {
		/**
		 * A parent screen exists when the screen's parent list names a class of the package other
		 * than the screen itself.
		 */
		public boolean isReachable(Context context, String style) {
			if (context instanceof MivorioActivity) {
				MivorioActivity activity = (MivorioActivity) context;
				String[] classNames = activity.getParentClassNamesArray();
				if (classNames != null) {
					for (String className : classNames) {
						String fullName = activity.getPackageName() + "." + className;
						// The screen's own class is skipped, so it is never its own parent.
						if (!fullName.equals(activity.getClass().getName())) {
							try {
								// This only checks that the class loads; the first name that loads
								// decides.
								Class.forName(fullName);
								return true;
							} catch (ClassNotFoundException e) {
								// not a class of the package
							}
						}
					}
				}
			}
			return false;
		}
	}
}
