/*
 * Stand-in for the licensing library's policy type (see LicenseChecker): the reasons that a
 * check's answer carries.
 */
package com.google.android.vending.licensing;

public interface Policy {

    int NOT_LICENSED = 1;
    int RETRY = 2;
}
