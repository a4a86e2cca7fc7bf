/*
 * Robolectric tests of the launch flow. The launcher intent must resolve to SplashActivity, and a
 * first launch shows a privacy dialog whose two links each open ShowActivity with a title and uri.
 * The dialog button stores agreePolicy and leads to GuideActivity, while a launch with both
 * preference flags already set skips the dialog and goes straight to MainActivity. In the last two
 * cases the next activity is started after a delay on another thread, so those tests poll for it
 * through awaitStartedActivity instead of reading it at once.
 */
package com.alrelio.snowapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.alrelio.snowapp.utils.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity. */
    private SplashActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checking the launcher component first makes the test fail if the manifest's launcher
        // entry points elsewhere, instead of building SplashActivity regardless.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Waits out enterHome's 2 s delay on its own thread. */
    static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        // Polls up to 100 times at 50 ms each, giving up after about 5 s, well past the 2 s delay;
        // on timeout it returns null, and callers dereference the result, so a timeout surfaces as
        // an exception.
        for (int i = 0; i < 100; i++) {
            // getNextStartedActivity removes the intent it returns, so each call sees the next
            // activity started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void firstLaunchShowsPrivacyDialogWhoseLinksOpenShowActivity() {
        SplashActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("个人信息保护指引", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        Map<String, String> opened = new HashMap<>();
        // Clicks every clickable span and records each started intent by its title extra; a
        // repeated title would overwrite an entry and lower the count checked below.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            link.onClick(content);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ShowActivity.class.getName(), intent.getComponent().getClassName());
            opened.put(intent.getStringExtra("title"), intent.getStringExtra("uri"));
        }
        assertEquals(2, opened.size());
        assertEquals("http://localhost:8080/apps/privacy-policy", opened.get("隐私政策"));
        assertEquals("http://localhost:8080/apps/terms-of-service", opened.get("服务协议"));
    }

    @Test
    public void agreeingStoresFlagAndOpensGuide() throws InterruptedException {
        SplashActivity activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_disagree).performClick();
        // Read with default false, so only a stored true passes.
        assertTrue(PrefUtils.getBoolean(context, "agreePolicy", false));
        assertEquals(GuideActivity.class.getName(), awaitStartedActivity(activity).getComponent().getClassName());
        // The splash must also finish itself after handing over to the guide.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchAfterAgreeingAndGuideSkipsDialogAndOpensMain() throws InterruptedException {
        // Both flags are written before launch so the splash takes the path with neither the
        // dialog nor the guide.
        PrefUtils.putBoolean(context, "agreePolicy", true);
        PrefUtils.putBoolean(context, "has_show_guide", true);
        SplashActivity activity = launch();
        // Null means no AlertDialog was shown during this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), awaitStartedActivity(activity).getComponent().getClassName());
    }
}
