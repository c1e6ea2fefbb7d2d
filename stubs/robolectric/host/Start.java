/*
 * Resolves the package's launcher activity through the package manager, builds it with Robolectric
 * and prints its visible views, with any showing dialog, after them. print walks the tree
 * depth-first and skips hidden branches; for adapter views it prints rows built fresh from the
 * adapter. It also prints an EditText that is empty. firstOf returns the first view of a type in
 * the same depth-first order.
 */
package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, as the host does it: launches the activity that the manifest's MAIN/LAUNCHER intent
 * names and prints what the screen shows. Given -Daccount=NAME, it types the account into the
 * first-start dialog, confirms, waits for the page and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.network();
		Host.downloader();
		Host.touchMode();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
		launch.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();
		show(activity);

		String account = System.getProperty("account");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (account != null && dialog != null && dialog.isShowing()) {
			EditText field = (EditText) firstOf(dialog.getWindow().getDecorView(), EditText.class);
			field.setText(account);
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ListView list = (ListView) firstOf(activity.getWindow().getDecorView(), ListView.class);
			// the page is in once rows show, or the "more" footer is gone when there are none
			Host.waitFor(() -> list.getCount() > list.getFooterViewsCount() || list.getFooterViewsCount() == 0);
			show(activity);
		}
	}

	static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog:");
			print(dialog.getWindow().getDecorView(), "    ");
		}
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (row != null) {
					System.out.println(indent + "row " + (i + 1) + ":");
					print(row, indent + "  ");
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		} else if (view instanceof TextView && ((TextView) view).getText().length() + (view instanceof EditText ? 1 : 0) > 0) {
			String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + state);
		}
	}

	static View firstOf(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = firstOf(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
