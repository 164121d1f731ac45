package com.pro.volumeppro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class ActivityLicenseCheck extends Activity {

    /**
     * LicenseChecker uses this key to verify the signature on each license response.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final byte[] SALT = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    private LicenseChecker licenseChecker;
    private LicenseCheckerCallback licenseCheckerCallback;
    /**
     * AppsAdapter and CardLayout open the same file name, so all three share one preference store.
     */
    final String VOLUME_PREFERENCES = "VolumePPreference";
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * Holds the cached verdict read in onCreate, which is not the result of the check started
     * there.
     */
    boolean licensed;

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The editor comes from the application context and the reader from the activity, but both
        // name the same file.
        editor = getApplicationContext().getSharedPreferences(VOLUME_PREFERENCES, MODE_PRIVATE).edit();
        preferences = getSharedPreferences(VOLUME_PREFERENCES, MODE_PRIVATE);

        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The inner class name differs from the interface name only in its first letter's case.
        licenseCheckerCallback = new licenseCheckerCallback();
        licenseChecker = new LicenseChecker(
                getApplicationContext(), new ServerManagedPolicy(getApplicationContext(),
                new AESObfuscator(SALT, getPackageName(), android_id)),
                BASE64_PUBLIC_KEY
        );
        // checkAccess returns before any verdict, so the flag read next comes from an earlier run
        // and defaults to false on a first launch. In that case the activity waits for the
        // callback.
        doCheck();
        licensed = preferences.getBoolean(getResources().getString(R.string.license_key), false);
        // When the flag is true, MainActivity opens and this activity finishes, and a later
        // callback then stops at its isFinishing guard.
        if (licensed) {
            startMainActivity();
        }
    }

    private void doCheck() {
        licenseChecker.checkAccess(licenseCheckerCallback);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every id yields this same dialog, and only showDialog(0) in dontAllow asks for it.
        // Because it is not cancelable, the only ways out are its buttons and its key listener.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.app_not_licensed_title)
                .setCancelable(false)
                .setMessage(R.string.app_not_licensed_description)
                .setPositiveButton(R.string.app_not_licensed_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens the store page for this package, then closes the gate.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                        startActivity(marketIntent);
                        finish();
                    }
                }).setNegativeButton(R.string.app_not_licensed_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }

                }).setNeutralButton(R.string.app_not_licensed_neutral, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs the check again, and its answer comes back through the same
                        // callback.
                        doCheck();
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Any key, Back included, closes the activity, and returning true consumes the
                    // event.
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        finish();
                        return true;
                    }
                }).create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the checker release its connection to the licensing service when the activity goes
        // away.
        licenseChecker.onDestroy();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this gate from the back stack, so Back in MainActivity does not return
        // here.
        finish();
    }

    private class licenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {
            // The activity may already be finishing, for instance after the cached flag opened
            // MainActivity, so a late verdict writes nothing and opens nothing.
            if (isFinishing()) {
                return;
            }
            editor.putBoolean(getResources().getString(R.string.license_key), true);
            editor.apply();
            startMainActivity();
        }

        @Override
        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                return;
            }
            editor.putBoolean(getResources().getString(R.string.license_key), false);
            editor.apply();
            // With RETRY only a toast appears, and the flag just written stays false until a later
            // check allows access.
            if (policyReason == Policy.RETRY) {
                Toast.makeText(ActivityLicenseCheck.this, "Retry!", Toast.LENGTH_LONG).show();
            } else {
                showDialog(0);
            }
        }

        @Override
        public void applicationError(int errorCode) {
            // Error codes not listed here show nothing, and no branch writes the flag, so its
            // stored value is kept.
            switch (errorCode) {
                case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
                    Toast.makeText(ActivityLicenseCheck.this, "Check in Progress.", Toast.LENGTH_SHORT).show();
                    break;
                case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
                    Toast.makeText(ActivityLicenseCheck.this, "Invalid Package Name.", Toast.LENGTH_SHORT).show();
                    break;
                case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
                    Toast.makeText(ActivityLicenseCheck.this, "Invalid Public Key.", Toast.LENGTH_SHORT).show();
                    break;
                case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
                    Toast.makeText(ActivityLicenseCheck.this, "Missing Permission.", Toast.LENGTH_SHORT).show();
                    break;
                case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
                    Toast.makeText(ActivityLicenseCheck.this, "Non Matching UID.", Toast.LENGTH_SHORT).show();
                    break;
                case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
                    Toast.makeText(ActivityLicenseCheck.this, "Not Market Managed.", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    }
}
