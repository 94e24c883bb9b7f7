// Stand-in for XXPermissions (com.hjq.permissions), which is not served: only the members the
// project calls. See the README.
package com.hjq.permissions;

import android.app.Activity;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Asks the system for the permissions that are not granted yet and reports the outcome. */
public final class PermissionFragment {
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private PermissionFragment() {
    }

    public static void launch(Activity activity, ArrayList<String> permissions,
                              OnPermissionInterceptor interceptor, OnPermissionCallback callback) {
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> asked = new ArrayList<>();
        for (String permission : permissions) {
            (XXPermissions.isGranted(activity, permission) ? granted : asked).add(permission);
        }
        if (asked.isEmpty()) {
            report(activity, granted, asked, callback);
            return;
        }
        // Unlike the library's PermissionFragment, which is a fragment it adds to the activity,
        // this class adds nothing. It registers a one-time launcher in the activity's result
        // registry, so the activity must be a ComponentActivity or this cast throws.
        ComponentActivity host = (ComponentActivity) activity;
        activity.runOnUiThread(() -> {
            ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = host.getActivityResultRegistry().register(
                "com.hjq.permissions#" + NEXT_KEY.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    ArrayList<String> denied = new ArrayList<>();
                    for (String permission : asked) {
                        (Boolean.TRUE.equals(result.get(permission)) ? granted : denied).add(permission);
                    }
                    report(activity, granted, denied, callback);
                });
            launcher[0].launch(asked.toArray(new String[0]));
        });
    }

    private static void report(Activity activity, ArrayList<String> granted, ArrayList<String> denied,
                               OnPermissionCallback callback) {
        if (callback == null) {
            return;
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            boolean never = false;
            for (String permission : denied) {
                never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
            callback.onDenied(denied, never);
        }
    }
}
