package com.torlelor.ThunderandLighting;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

final class ActivityNames {
	private ActivityNames() {
	}

	/**
	 * The label of the activity at index in activity_000_classes, or the app's name when the
	 * index is -1 or the class is not in the manifest.
	 */
	static String nameFor(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			try {
				ActivityInfo info = context.getPackageManager().getActivityInfo(
						new android.content.ComponentName(context, context.getPackageName() + "." + classes[index]), 0);
				return info.loadLabel(context.getPackageManager()).toString();
			}
			catch (PackageManager.NameNotFoundException e) {
				// fall back to the app's name
			}
		}
		return context.getString(R.string.app_name);
	}
}
