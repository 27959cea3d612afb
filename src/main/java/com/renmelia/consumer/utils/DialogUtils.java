package com.renmelia.consumer.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.renmelia.utils.FileLogger;

public class DialogUtils {
	
	private static final String TAG = DialogUtils.class.getSimpleName();

	private DialogUtils() {
		throw new RuntimeException("Use static methods instead of trying to instantiate this util.");
	}
	
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
	 * them.
	 */
	private static Handler mainHandler = null;
	
	/**
	 * Always posts, even from the main thread, so the runnable runs later and never inline.
	 */
	public static void postOnMainThread (final Runnable runnable) {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(runnable);
	}
	
	//
	// HELPER METHODS FOR DIALOGS
	//
	
	/**
	 * If possible show the DialogFragment.
	 * @param activity
	 * @param dialog
	 */
	public static void showDialog (final @Nullable FragmentActivity activity, final @Nullable DialogFragment dialog) {
		if (activity != null && dialog != null) {
			showDialog(activity.getSupportFragmentManager(), dialog);
		}
	}
	
	/**
	 * If possible show the DialogFragment.
	 * @param activity
	 * @param dialog
	 * @param tag
	 */
	public static void showDialog (final @Nullable FragmentActivity activity, final @Nullable DialogFragment dialog, final String tag) {
		if (activity != null && dialog != null) {
			showDialog(activity.getSupportFragmentManager(), dialog, tag);
		}
	}
	
	/**
	 * If possible show the DialogFragment.
	 * @param fm
	 * @param dialog
	 */
	public static void showDialog (final @NonNull FragmentManager fm, final @Nullable DialogFragment dialog) {
		if (dialog != null) {
			showDialog(fm, dialog, null);
		}
	}
	
	/**
	 * If possible show the DialogFragment.
	 * @param fm
	 * @param dialog
	 * @param tag
	 */
	public static void showDialog (final @NonNull FragmentManager fm, final @Nullable DialogFragment dialog, final String tag) {
		if (dialog != null) {
			postOnMainThread(new Runnable() {
				@Override
				public void run() {
					// Checked when the runnable runs, since the manager may be destroyed by then.
					// A null or empty tag never matches, so such dialogs are always added.
					if (!fm.isDestroyed() && !isDialogShowing(fm, tag)) {
						// Allowing state loss lets this commit after the state is saved. Such a
						// dialog may be missing after restore.
						fm
							.beginTransaction()
							.add(dialog, tag)
							.commitAllowingStateLoss();
						FileLogger.logDebug(TAG, "show dialog " + dialog + " with tag = " + tag + " with args = " + dialog.getArguments());
					}
				}
			});
		}
	}

	
	/**
	 * Dismiss a dialog.
	 * @param activity
	 * @param tag
	 */
	public static void dismissDialog (@NonNull final FragmentActivity activity, @NonNull final String tag) {
		if (activity != null) {
			dismissDialog(activity.getSupportFragmentManager(), tag);
		}
	}
	
	/**
	 * Dismiss a dialog.
	 * @param fm
	 * @param tag
	 */
	public static void dismissDialog (@NonNull final FragmentManager fm, @NonNull final String tag) {
		// The lookup is deferred to the main thread, behind any queued show, so a dialog posted
		// just before can be found.
		postOnMainThread(new Runnable() {
			@Override
			public void run() {
				DialogFragment dialog = findDialogByTag(fm, tag);
				if (dialog != null) {
					dismissDialog(dialog);
				}
			}
		});
	}
	
	/**
	 * Dismiss a dialog.
	 * @param dialog
	 */
	public static void dismissDialog (@NonNull final DialogFragment dialog) {
		// Allowing state loss avoids throwing when dismissed after the state is saved.
		dialog.dismissAllowingStateLoss();
	}
	
	/**
	 * Check if a dialog with the same tag is already showing.
	 * @param activity
	 * @param tag
	 * @return
	 */
	public static boolean isDialogShowing (@NonNull final FragmentActivity activity, @NonNull final String tag) {
		return isDialogShowing(activity.getSupportFragmentManager(), tag);
	}
	
	/**
	 * Check if a dialog with the same tag is already showing.
	 * @param fm
	 * @param tag
	 * @return
	 */
	public static boolean isDialogShowing (@NonNull final FragmentManager fm, @NonNull final String tag) {
		return findDialogByTag(fm, tag) != null;
	}

	/**
	 * Finds a DialogFragment by a tag.
	 * @param fm
	 * @param tag
	 * @return null if nothing found or tag is empty
	 */
	private static DialogFragment findDialogByTag (@NonNull final FragmentManager fm, @NonNull final String tag) {
		DialogFragment dialog = null;
		// A null or empty tag returns null without a lookup.
		if (!TextUtils.isEmpty(tag)) {
			try {
				dialog = (DialogFragment)fm.findFragmentByTag(tag);
				// A just-committed add is not found until pending transactions run, so the lookup
				// is retried once after running them. A non-DialogFragment under the tag, or any
				// other exception, yields null.
				if (dialog == null && fm.executePendingTransactions()) {
					FileLogger.logWarn(TAG, "FragmentManager.executePendingTransactions, to get fragment[tag=" + tag + "]=" + dialog);
					dialog = (DialogFragment)fm.findFragmentByTag(tag);
				}
			}
			catch (Exception e) {
				//ignore
			}
		}
		return dialog;
	}
}
