/*
 * Exposes a TextView to JavaScript as CustomTextView and shows that same view inside a popup at
 * the top of the main activity's content. The playerUrl prop sets the text and shows the popup,
 * playerClose dismisses it, and height resizes it using a design-to-screen scale. Showing and
 * closing also switch the system bars between translucent and normal. The popup, text view and
 * offset are fields of the one manager, so each createViewInstance call replaces them.
 */
package com.caltelio.router.customview;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.caltelio.router.MainActivity;
import com.caltelio.router.R;

public class TextViewManager extends SimpleViewManager<TextView> {

    private final static String HANDLE_METHOD_NAME = "handleTask";
    private final static int HANDLE_METHOD_ID = 1;

    PopupWindow window;
    Display display;
    TextView textView;
    private static String TAG = TextViewManager.class.getSimpleName();
    DisplayMetrics dm = new DisplayMetrics();

    @Override
    public String getName() {
        return "CustomTextView";
    }

    /**
     * Popup height in pixels; it is 800 until the height prop arrives, and createViewInstance
     * sizes the popup with it.
     */
    int height = 800;
    /**
     * Top offset of the popup, given in design units and converted to pixels in
     * createViewInstance.
     */
    int y = 200;
    Point screenSize = new Point();
    /**
     * Used with designHeight to scale a design value to the device: value * ratio / designHeight *
     * screen height in pixels.
     */
    private final float ratio = 4.1f;

    /**
     * Design screen height that the ratio formula divides by, so a design value maps onto this
     * screen's height.
     */
    private final int designHeight = 2560;

    @Override
    protected TextView createViewInstance(ThemedReactContext reactContext) {
        display = MainActivity.getMainActivity().getWindowManager().getDefaultDisplay();
        display.getSize(screenSize);


        MainActivity.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // On a screen 1920 pixels tall: 200 * 4.1 / 2560 * 1920 = 615 pixels.
        y = (int) (y * ratio / designHeight * screenSize.y);
        textView = new TextView(reactContext);
        window = new HookPopupWindow(textView, ViewGroup.LayoutParams.MATCH_PARENT, height);
        window.setBackgroundDrawable(new ColorDrawable(Color.RED));
        window.setFocusable(false);
        window.setTouchable(true);
        // Not focusable, so key input stays with the activity; taps outside the popup do not
        // dismiss it.
        window.setOutsideTouchable(false);
        textView.setBackgroundColor(Color.BLACK);
        return textView;
    }

    @ReactProp(name = "playerUrl")
    public void setPlayerUrl(TextView view, String url) {
        if (url != null) {
            view.setText(url);
            setFitsSystemWindows(false);
            // A null url leaves the popup alone. Otherwise the bars are made translucent and the
            // popup is shown at the top of the content view, y pixels down.
            window.showAtLocation((View) MainActivity.getMainActivity().findViewById(android.R.id.content), Gravity.TOP, 0, y);
        }
    }

    @ReactProp(name = "playerClose")
    public void setPlayerClose(TextView view, String close) {
        if (close != null) {
            window.dismiss();
            close();
        }
    }

    @ReactProp(name = "height")
    public void setHeight(TextView view, int h) {
        Log.d(TAG, "setHeight1: " + h);
        Log.d(TAG, "setHeight2: " + designHeight);
        Log.d(TAG, "setHeight2-2: " + screenSize.y);
        height = (int) (h * ratio / designHeight * screenSize.y);
        Log.d(TAG, "setHeight3: " + height);
        // With h = 500 on a 1920-pixel screen: 500 * 4.1 / 2560 * 1920 = 1537 pixels. A width of
        // -1 leaves the width unchanged.
        window.update(-1, height);
    }

    public void close() {
        setFitsSystemWindows(true);
    }

    public void setFitsSystemWindows(boolean fitSystemWindows) {
        // Both branches apply light status and navigation bar styling first. True then clears the
        // translucent flags, so content sits below the bars again; false adds them, so content can
        // reach under the bars.
        MainActivity.getMainActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        MainActivity.getMainActivity().setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        if (fitSystemWindows) {
            MainActivity.getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            MainActivity.getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            MainActivity.getMainActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            MainActivity.getMainActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

}
