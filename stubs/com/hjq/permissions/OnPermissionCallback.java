// Stand-in for XXPermissions (com.hjq.permissions), which is not served: only the members the
// project calls. See the README.
package com.hjq.permissions;

import java.util.List;

/** Hears the outcome of a permission request. */
public interface OnPermissionCallback {
    /** Some or all of the permissions are granted; {@code allGranted} when none was refused. */
    void onGranted(List<String> permissions, boolean allGranted);

    /** Some permissions were refused; {@code doNotAskAgain} when the system won't ask again. */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
