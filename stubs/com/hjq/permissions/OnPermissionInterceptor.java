// Stand-in for XXPermissions (com.hjq.permissions), which is not served: only the members the
// project calls. See the README.
package com.hjq.permissions;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;

/** Runs before the system is asked; by default it asks at once. */
public interface OnPermissionInterceptor {
    default void launchPermissionRequest(Activity activity, List<String> allPermissions, OnPermissionCallback callback) {
        PermissionFragment.launch(activity, new ArrayList<>(allPermissions), this, callback);
    }
}
