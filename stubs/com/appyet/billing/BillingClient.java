// Stand-in for the outside billing service: the user has not paid unless a test says so.
package com.appyet.billing;

/** Answers whether the ad-free purchase was made. */
public class BillingClient {
    private static boolean paid;

    public static boolean isAdFree() {
        return paid;
    }

    public static void setPaidForTest(boolean value) {
        paid = value;
    }
}
