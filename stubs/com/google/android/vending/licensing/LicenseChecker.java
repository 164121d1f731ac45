/*
 * Stand-in for the licensing library's checker, which asks the store's licence server. That
 * server can't be reached here, so this checker always refuses: checkAccess answers dontAllow
 * with Policy.NOT_LICENSED, later on the main thread as the real service does. It takes and
 * checks no key and never allows.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
