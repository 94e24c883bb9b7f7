// Stand-in for ShareSDK (cn.sharesdk.framework, com.mob), a sign-in and sharing service that is
// not served: only the members the project calls. No client app is installed; each action reports
// to the platform's listener as done, with what it was asked. See the README.
package cn.sharesdk.framework;

public interface ShareSDKCallback<T> {
    void onCallback(T result);
}
