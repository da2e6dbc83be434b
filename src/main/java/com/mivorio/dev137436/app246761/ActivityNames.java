package com.mivorio.dev137436.app246761;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {
	private ActivityNames() {
	}

	/**
	 * The manifest label of the screen named at index of R.array.activity_000_classes; the app's
	 * label for -1 or a name the package does not hold.
	 */
	static String getTitle(Context context, int index) {
		// Entries of the array are class names relative to the package, so "Foo" resolves to the
		// activity <package>.Foo.
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager pm = context.getPackageManager();
		if (index >= 0 && index < classNames.length) {
			try {
				ComponentName component = new ComponentName(context.getPackageName(),
						context.getPackageName() + "." + classNames[index]);
				return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's label
			}
		}
		// Reached for -1 or any index out of range, and when the named class is not an activity of
		// this package.
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
