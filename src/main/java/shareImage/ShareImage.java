package shareImage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.caltelio.router.MainActivity;

public class ShareImage extends ReactContextBaseJavaModule {
    static final String PICK_CONTACT_REQUEST = "PICK_CONTACT_REQUEST";

    private ReactContext reactContext;

    public ShareImage(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    // 返回在JS中调用的类名
    @Override
    public String getName() {
        return "ShareImage";
    }

    @ReactMethod
    public void share(String url) {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
        share_intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        share_intent.setType("image/*");//设置分享内容的类型
        Activity activity = MainActivity.getMainActivity();
        // When no main activity is available the share request is dropped silently and JS gets no
        // signal.
        if (activity != null) {
            // Request code 100 goes to startActivityForResult, but this module never reads a
            // result back.
            activity.startActivityForResult(Intent.createChooser(share_intent, "分享到"), 100);
        }
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Returning true lets this module replace an already registered native module of the same
        // name.
        return true;
    }
}
