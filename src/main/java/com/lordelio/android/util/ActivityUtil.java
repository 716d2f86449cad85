/*
 * Two stateless helpers for activities. The first reads the display rotation and the configuration
 * to give one fixed orientation constant. The second builds a yes/no dialog that hands unsent
 * messages to OistService as SMS and can replace the current screen.
 */
package com.lordelio.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import com.lordelio.android.R;
import com.lordelio.android.constants.Constants;
import com.lordelio.android.service.OistService;

import java.util.HashMap;

public class ActivityUtil {

	/**
	 * The SCREEN_ORIENTATION_* value the screen has now, to lock it there.
	 */
	public static int getScreenOrientation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		// Rotations 180 and 270 are the reversed ones, and together with portrait or landscape
		// this picks one of four constants; e.g. portrait at ROTATION_180 gives
		// SCREEN_ORIENTATION_REVERSE_PORTRAIT.
		boolean reverse = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		return reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	/**
	 * Asks whether the messages that could not go online are sent as SMS at the carrier's fee. On yes
	 * they are sent, and nextActivity, when given, opens the recipient's conversation in place of
	 * the caller.
	 */
	public static void launchRequestSMSDialog(final Activity activity, final OistService service,
			final HashMap<String, String> messages, final Class<?> nextActivity, final String recipient) {
		// The stored carrier, or Constants.Carrier.Other when none is stored, is the key for the
		// fee that is looked up in Constants.Carrier.SMSFees and formatted into
		// R.string.request_sms.
		String carrier = PreferencesUtil.getInstance(activity).getString("key_carrier", Constants.Carrier.Other);
		new AlertDialog.Builder(activity).setTitle(R.string.app_name)
				.setMessage(activity.getString(R.string.request_sms, Constants.Carrier.SMSFees.get(carrier)))
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The send runs before the next screen opens. Choosing no does nothing,
						// since the negative button has no listener.
						service.sendAsSms(messages, true);
						if (nextActivity != null) {
							Intent i = new Intent(activity, nextActivity);
							// The recipient goes under the "contact" extra, the same key the tests
							// use when they open MessagesActivity on a thread.
							i.putExtra("contact", recipient);
							activity.startActivity(i);
							activity.finish();
						}
					}
				}).show();
	}
}
