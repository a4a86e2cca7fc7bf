/*
 * Robolectric tests for two screens. The web-view screen must load its uri extra, show its title
 * extra in the header, and have its header's left button step back through web history, finishing
 * only once no history is left. The guide screen must build two pager pages from drawable
 * resources, and the enter button on the last page must record has_show_guide, start MainActivity
 * and finish.
 */
package com.alrelio.snowapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alrelio.snowapp.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowAndGuideActivityTest {

    @Test
    public void showActivityLoadsUriUnderTitleAndBackLeaves() {
        String uri = "http://localhost:8080/apps/privacy-policy";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowActivity.class)
                .putExtra("uri", uri).putExtra("title", "隐私政策");
        ShowActivity activity = Robolectric.buildActivity(ShowActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.activity_show_webview);
        assertEquals(uri, shadowOf(webView).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.header_bar_title)).getText().toString());
        // The shadow web view reports whatever history state is set here, so the test, not real
        // navigation, picks which branch of the back handler runs.
        shadowOf(webView).setCanGoBack(true);
        activity.findViewById(R.id.header_bar_left).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With history present the click must go back exactly once and keep the activity open.
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.findViewById(R.id.header_bar_left).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the resource id the page image's drawable was created from, so pages are matched to
     * drawable resources instead of being compared as bitmaps.
     */
    private static int imageOf(View page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void guidePagesComeFromArraysAndLastPageEntersMain() {
        // visible() attaches and lays out the window, which the pager needs before its page views
        // exist as children for getChildAt.
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().visible().get();
        ViewPager pager = activity.findViewById(R.id.guide_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        View first = pager.getChildAt(0);
        View last = pager.getChildAt(1);
        assertEquals(R.drawable.guide_background_1, imageOf(first, R.id.guide_background));
        assertEquals(R.drawable.guide_foreground_1, imageOf(first, R.id.guide_foreground));
        assertEquals(R.drawable.guide_background_2, imageOf(last, R.id.guide_background));
        assertEquals(R.drawable.guide_foreground_2, imageOf(last, R.id.guide_foreground));
        // The enter button is hidden on the first page, so only the last page offers a way into
        // the app.
        assertEquals(View.GONE, first.findViewById(R.id.guide_enter).getVisibility());
        last.findViewById(R.id.guide_enter).performClick();
        // Read with default false, so this passes only if the click actually stored true.
        assertTrue(PrefUtils.getBoolean(activity, "has_show_guide", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
