/*
 * Stand-in for the licensing library's obfuscator of stored licence answers (see LicenseChecker).
 * The stand-in stores no answer, so there is nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
