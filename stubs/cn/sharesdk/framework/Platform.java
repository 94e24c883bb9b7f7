// Stand-in for ShareSDK (cn.sharesdk.framework, com.mob), a sign-in and sharing service that is
// not served: only the members the project calls. No client app is installed; each action reports
// to the platform's listener as done, with what it was asked. See the README.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import java.util.HashMap;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformActionListener getPlatformActionListener() {
        return listener;
    }

    /** No client app is installed. */
    public void isClientValid(ShareSDKCallback<Boolean> callback) {
        callback.onCallback(false);
    }

    public void authorize() {
        report(ACTION_AUTHORIZING, new HashMap<>());
    }

    public void showUser(String account) {
        HashMap<String, Object> user = new HashMap<>();
        user.put("account", account);
        report(ACTION_USER_INFOR, user);
    }

    public void share(ShareParams params) {
        report(ACTION_SHARE, new HashMap<>(params.values));
    }

    /**
     * The listener hears at once, on the caller's thread, with a platform key added to what it was
     * asked. ShareSDK answers only after the platform's own sign-in, profile or share has run,
     * with that platform's data.
     */
    private void report(int action, HashMap<String, Object> result) {
        result.put("platform", name);
        if (listener != null) {
            listener.onComplete(this, action, result);
        }
    }

    public static class ShareParams {
        final HashMap<String, Object> values = new HashMap<>();
        private String[] imageArray;
        private String[] videoPathArray;
        private String[] customFlag;
        private Bitmap imageData;

        public void set(String key, Object value) {
            values.put(key, value);
        }

        public String[] getImageArray() {
            return imageArray;
        }

        public void setImageArray(String[] images) {
            imageArray = images;
            values.put("imageArray", new org.json.JSONArray(java.util.Arrays.asList(images)));
        }

        public String[] getVideoPathArray() {
            return videoPathArray;
        }

        public void setVideoPathArray(String[] videos) {
            videoPathArray = videos;
            values.put("videoPathArray", new org.json.JSONArray(java.util.Arrays.asList(videos)));
        }

        public String[] getCustomFlag() {
            return customFlag;
        }

        public void setCustomFlag(String[] flags) {
            customFlag = flags;
            values.put("customFlag", new org.json.JSONArray(java.util.Arrays.asList(flags)));
        }

        public Bitmap getImageData() {
            return imageData;
        }

        public void setImageData(Bitmap bitmap) {
            imageData = bitmap;
            values.put("imageData", bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }
}
