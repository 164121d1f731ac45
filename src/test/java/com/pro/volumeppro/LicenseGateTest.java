/*
 * Robolectric tests of the licence gate that the launcher opens. Without a stored licence flag the
 * gate shows a non-cancellable dialog with Buy, Exit and Retry. The tests check what each button
 * and the back key do. With "license_key" true in the "VolumePPreference" preferences, the gate
 * starts MainActivity and shows no dialog. launch runs the activity through its whole start-up and
 * then idles the main looper. This lets posted work, such as showing the dialog, finish before the
 * latest dialog is read.
 */
package com.pro.volumeppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {

    /**
     * The array is an out-parameter that hands the activity back beside the dialog; the dialog is
     * null when none was shown.
     */
    private AlertDialog launch(ActivityLicenseCheck[] started) {
        started[0] = Robolectric.buildActivity(ActivityLicenseCheck.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling afterwards runs whatever the button's handler posted before the test checks the
        // result.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsNotLicensedDialog() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.pro.volumeppro");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        // Checks that the manifest's launcher entry is the gate, not MainActivity.
        assertEquals(ActivityLicenseCheck.class.getName(), info.activityInfo.name);

        AlertDialog dialog = launch(new ActivityLicenseCheck[1]);
        assertTrue(dialog.isShowing());
        // Not cancelable, so the back-key step in the next test expects the activity to finish
        // rather than the dialog to close alone.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Application not licensed", shadowOf(dialog).getTitle().toString());
        assertEquals("Buy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void dialogButtonsBuyExitRetryAndKeys() {
        ActivityLicenseCheck[] activity = new ActivityLicenseCheck[1];
        AlertDialog dialog = launch(activity);
        // Retry must leave both the dialog and the activity open.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(dialog.isShowing());
        assertFalse(activity[0].isFinishing());

        // Buy opens the store page for this package with ACTION_VIEW and finishes the gate.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("http://market.android.com/details?id=com.pro.volumeppro"), market.getData());
        assertTrue(activity[0].isFinishing());

        // A new launch is needed because the previous activity is finishing; activity[0] now holds
        // the new instance.
        dialog = launch(activity);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity[0].isFinishing());
        // Exit finishes without starting any activity.
        assertNull(shadowOf(activity[0]).getNextStartedActivity());

        dialog = launch(activity);
        // The back key goes to the dialog itself, as a user's key press would.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity[0].isFinishing());
    }

    @Test
    public void storedLicenceGoesStraightToMainActivity() {
        // commit writes synchronously, so the flag is stored before the gate reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("VolumePPreference", Context.MODE_PRIVATE)
                .edit().putBoolean("license_key", true).commit();
        ActivityLicenseCheck[] activity = new ActivityLicenseCheck[1];
        AlertDialog dialog = launch(activity);

        Intent next = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity[0].isFinishing());
        // The refusal that follows finds the activity finishing and changes nothing.
        assertNull(dialog);
        // Only MainActivity was started; the later refusal started nothing further.
        assertNull(shadowOf(activity[0]).getNextStartedActivity());
        // The stored flag is still true after the refusal that follows.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("VolumePPreference", Context.MODE_PRIVATE)
                .getBoolean("license_key", false));
    }
}
