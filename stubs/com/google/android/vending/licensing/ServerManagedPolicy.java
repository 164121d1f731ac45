/*
 * Stand-in for the licensing library's server-managed policy (see LicenseChecker). The stand-in
 * checker refuses whatever the policy, so this one keeps nothing.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
