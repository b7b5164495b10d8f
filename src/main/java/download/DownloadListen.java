/*
 * Turns download activity into React Native device events. Each public method picks an event
 * suffix and key–value pairs. send folds them, together with the name, into a JSONObject and emits
 * its text under prefix plus suffix. The prefix is fixed at construction, so subclasses reuse the
 * same format under another family of events.
 */
package download;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells JavaScript how a download goes, through RCTDeviceEventEmitter: events
 * {prefix}Progress {name, mCurr, total}, {prefix}Complete {name, path} and
 * {prefix}Error {name, message}, each payload a JSON string.
 */
public class DownloadListen {
    private ReactContext reactContext;
    private String prefix;

    public DownloadListen(ReactContext reactContext) {
        this(reactContext, "download");
    }

    /**
     * Protected so that subclasses can choose the prefix. The public constructor uses download,
     * which gives downloadProgress, downloadComplete and downloadError.
     */
    protected DownloadListen(ReactContext reactContext, String prefix) {
        this.reactContext = reactContext;
        this.prefix = prefix;
    }

    public void progress(String name, long curr, long total) {
        send("Progress", name, "mCurr", curr, "total", total);
    }

    public void complete(String name, String path) {
        send("Complete", name, "path", path);
    }

    public void error(Exception e, String name) {
        send("Error", name, "message", e.getMessage());
    }

    private void send(String event, String name, Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            o.put("name", name);
            // pairs alternates keys and values, so its length must be even. Every key must be a
            // String, or the cast throws.
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so that progress, complete and error declare no exception.
            throw new IllegalArgumentException(e);
        }
        // The payload is JSON text rather than a map, so the JavaScript side has to parse it.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(prefix + event, o.toString());
    }
}
