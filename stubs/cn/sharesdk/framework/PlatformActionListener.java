// Stand-in for ShareSDK (cn.sharesdk.framework, com.mob), a sign-in and sharing service that is
// not served: only the members the project calls. No client app is installed; each action reports
// to the platform's listener as done, with what it was asked. See the README.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable error);

    void onCancel(Platform platform, int action);
}
