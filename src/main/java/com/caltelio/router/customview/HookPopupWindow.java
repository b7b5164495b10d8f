package com.caltelio.router.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

/**
 * PopupWindow with an extra public canDismiss flag. Every constructor only forwards to the
 * matching PopupWindow constructor.
 */
public class HookPopupWindow extends PopupWindow {
    /**
     * Public and mutable so callers can set it on each window. It starts as true.
     */
    public boolean canDismiss = true;
    /**
     * <p>
     * Create a new empty, non focusable popup window of dimension (0,0).
     * </p>
     * <p/>
     * <p>
     * The popup does not provide any background. This should be handled by the
     * content view.
     * </p>
     */
    public HookPopupWindow() {
    }

    public HookPopupWindow(int width, int height) {
        super(width, height);
    }

    public HookPopupWindow(Context context) {
        super(context);
    }

    public HookPopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HookPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HookPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public HookPopupWindow(View contentView) {
        super(contentView);
    }

    public HookPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public HookPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }
}
