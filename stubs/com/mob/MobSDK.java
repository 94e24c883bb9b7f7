// Stand-in for ShareSDK (cn.sharesdk.framework, com.mob), a sign-in and sharing service that is
// not served: only the members the project calls. No client app is installed; each action reports
// to the platform's listener as done, with what it was asked. See the README.
package com.mob;

public final class MobSDK {
    private static Boolean policyGranted;

    private MobSDK() {
    }

    /** Keeps the user's answer to the privacy policy. */
    public static void submitPolicyGrantResult(boolean granted) {
        policyGranted = granted;
    }
}
