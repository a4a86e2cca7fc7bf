package com.alrelio.snowapp.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

/**
 * With SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, adjustResize no longer shrinks the content for the soft
 * keyboard (Android bug 5497). This gives the activity's content the visible height while the
 * keyboard is up and its full height again when it goes. Resizing the WebView is what keeps the
 * focused input ({x, y} in bounds) in view, since the WebView scrolls its focused input into its
 * new height itself; bounds is not needed beyond that.
 */
public class AndroidBug5497Workaround {

    /**
     * Called from the page (off the main thread) on each focus of an input; the content view
     * keeps one workaround.
     */
    public static void assistActivity(final Activity activity, JSONObject bounds) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View content = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
                if (content.getTag() instanceof AndroidBug5497Workaround) {
                    ((AndroidBug5497Workaround) content.getTag()).possiblyResizeChildOfContent();
                } else {
                    content.setTag(new AndroidBug5497Workaround(content));
                }
            }
        });
    }

    private final View mChildOfContent;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(View childOfContent) {
        mChildOfContent = childOfContent;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        possiblyResizeChildOfContent();
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The content starts at the top of the screen, so the visible part ends at r.bottom.
        int usableHeightNow = r.bottom;
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            if (usableHeightSansKeyboard - usableHeightNow > usableHeightSansKeyboard / 4) {
                params.height = usableHeightNow;
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
