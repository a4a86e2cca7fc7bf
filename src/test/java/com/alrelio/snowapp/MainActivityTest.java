/*
 * Drives MainActivity under Robolectric through its WebView and the object it registers as the
 * SnowApp JavaScript bridge. setUp builds and shows the activity and takes the WebView, its shadow
 * and the bridge. Each test then calls a bridge method or a WebView client callback as a page
 * would, and checks what the activity did: the URL it loaded, the header, the activities and
 * permission requests it started, or the layout it changed. Several bridge calls finish on the
 * main thread, so the tests idle the main looper before checking.
 */
package com.alrelio.snowapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base of the pages the app treats as its own; the login page under it is loaded at start.
     */
    private static final String APP_URL = "http://localhost:8080";
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    /** What the web pages call: the object registered as the SnowApp bridge. */
    private MainActivity bridge;

    @Before
    public void setUp() {
        // visible() attaches and lays out the window, so views have real sizes for the layout
        // tests.
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        webView = activity.findViewById(R.id.activity_main_webview);
        shadowWebView = shadowOf(webView);
        bridge = (MainActivity) shadowWebView.getJavascriptInterface("SnowApp");
    }

    private String headerTitle() {
        return ((TextView) activity.findViewById(R.id.header_bar_title)).getText().toString();
    }

    @Test
    public void loadsLoginPageWithUserAgentAndShowsTitles() {
        assertEquals(APP_URL + "/apps/app-login", shadowWebView.getLastLoadedUrl());
        // The user agent must end with the app's version and name, and the header shows the app
        // name until the page sends a title.
        assertTrue(webView.getSettings().getUserAgentString().endsWith("/1.3.1 SnowApp"));
        assertEquals("SnowApp", headerTitle());
        // A page title from the chrome client replaces the header title.
        shadowWebView.getWebChromeClient().onReceivedTitle(webView, "库存盘点");
        assertEquals("库存盘点", headerTitle());
    }

    @Test
    public void headerBackAndBackKeyGoBackInWebView() {
        View back = activity.findViewById(R.id.header_bar_left);
        // On the first page the header's back control is hidden but keeps its space.
        assertEquals(View.INVISIBLE, back.getVisibility());
        shadowWebView.setCanGoBack(true);
        // Loading a resource while the WebView can go back is what shows the back control.
        shadowWebView.getWebViewClient().onLoadResource(webView, APP_URL + "/apps/list");
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // A real WebView hands its keys to its OnKeyListener; Robolectric's hands them to none.
        View.OnKeyListener keys = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(webView, "getListenerInfo"), "mOnKeyListener");
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // There are two calls, one from the header click and one from the back key.
        assertEquals(2, shadowWebView.getGoBackInvocations());
        shadowWebView.setCanGoBack(false);
        // With no history the key listener returns false, which leaves Back to the activity.
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void bridgeAnswersAppIdAndKeepsIdentityForAppPagesOnly() {
        assertEquals("snowInventory", bridge.getAppId());
        AccountManager accounts = AccountManager.get(activity);
        // Another app's account on the device, used at the end to check that it is left alone.
        Account other = new Account("bob@example.com", "com.example.mail");
        accounts.addAccountExplicitly(other, "mail-secret", null);
        // Identity is stored and returned only while the current page is under APP_URL. A page
        // elsewhere reads an empty JSON object.
        shadowWebView.getWebViewClient().onPageStarted(webView, APP_URL + "/apps/app-login", null);
        bridge.setIdentity("{\"account\":\"alice\",\"password\":\"secret\"}");
        JSONObject identity = JSONObject.parseObject(bridge.getIdentity());
        assertEquals("alice", identity.getString("account"));
        assertEquals("secret", identity.getString("password"));
        shadowWebView.getWebViewClient().onPageStarted(webView, "http://example.com/", null);
        assertEquals("{}", bridge.getIdentity());
        shadowWebView.getWebViewClient().onPageStarted(webView, APP_URL + "/apps/home", null);
        bridge.clearIdentity();
        // clearIdentity finishes on the main thread, so the looper runs before the identity is
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{}", bridge.getIdentity());
        // The device's other accounts are neither read nor removed.
        assertArrayEquals(new Account[]{other}, accounts.getAccounts());
    }

    @Test
    public void showHeaderViewMovesContainerByHeaderHeight() {
        activity.onWindowFocusChanged(true);
        View container = activity.findViewById(R.id.container);
        int headerHeight = activity.findViewById(R.id.activity_main_headerbarview).getMeasuredHeight();
        int containerHeight = container.getMeasuredHeight();
        assertTrue(headerHeight > 0);
        // Hiding the header moves the container up by the header's height and makes it that much
        // taller, so it still reaches the bottom. For a 56 px header, Y becomes -56 and the height
        // grows by 56. Showing the header undoes both changes.
        bridge.showHeaderView(false);
        assertEquals(-headerHeight, container.getY(), 0);
        assertEquals(containerHeight + headerHeight, container.getLayoutParams().height);
        bridge.showHeaderView(true);
        assertEquals(0, container.getY(), 0);
        assertEquals(containerHeight, container.getLayoutParams().height);
    }

    @Test
    public void fileChooserHandsPickedFileBackToPage() {
        // Robolectric has no WebView provider; this one parses the chooser's result as the
        // platform's does: the picked Uri when RESULT_OK, else null.
        final WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK && args[1] != null
                        ? new Uri[]{((Intent) args[1]).getData()} : null);
        // Installed as the process's WebView provider so that FileChooserParams.parseResult
        // reaches the statics above. It is cleared in finally.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> statics));
        // Parameters for picking one file of any type, with a plain GET_CONTENT intent as the
        // chooser.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        List<Uri[]> received = new ArrayList<>();
        try {
            WebChromeClient chromeClient = shadowWebView.getWebChromeClient();
            // Returning true tells the WebView that the activity took the request and will answer
            // the callback.
            assertTrue(chromeClient.onShowFileChooser(webView, received::add, params));
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MainActivity.FILECHOOSER_RESULTCODE_FOR_ANDROID_5, chooser.requestCode);
            Uri picked = Uri.parse("content://media/external/file/7");
            // A picked file comes back to the page as a one-element Uri array. A cancel, below,
            // comes back as null, so the page's callback is answered either way.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
            assertArrayEquals(new Uri[]{picked}, received.get(0));
            chromeClient.onShowFileChooser(webView, received::add, params);
            chooser = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            assertNull(received.get(1));
        } finally {
            // Cleared even when an assertion fails, since the field is static and would carry over
            // into later tests.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
    }

    @Test
    public void getLocationAsksForLocationPermissionWithoutIt() {
        // Without location permission, the bridge asks for fine and coarse location under request
        // code 1 and does not answer the page.
        bridge.getLocation("", "function(r){}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void getLocationAnswersPageWithLastKnownPosition() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // With fine location granted and GPS enabled, the answer comes from GPS's last known fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        bridge.getLocation("", "function(r){}");
        shadowOf(Looper.getMainLooper()).idle();
        String call = shadowWebView.getLastLoadedUrl();
        // The answer is a javascript: URL that calls the page's callback with a JSON object. The
        // JSON is cut out between the opening call and the final parenthesis.
        assertTrue(call, call.startsWith("javascript:(function(r){})({"));
        JSONObject res = JSONObject.parseObject(call.substring("javascript:(function(r){})(".length(), call.length() - 1));
        assertEquals(31.23, res.getDoubleValue("latitude"), 1e-9);
        assertEquals(121.47, res.getDoubleValue("longitude"), 1e-9);
    }

    @Test
    public void locationPermissionGrantReloadsAndRefusalLeadsToSettings() {
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Granting request 1 reloads the page. A refusal does not reload; it shows a dialog whose
        // positive button opens this app's details page in the system settings.
        activity.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowWebView.getReloadInvocations());
        activity.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, shadowWebView.getReloadInvocations());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getDataString());
    }

    /**
     * Starts a scan as a page would and delivers text as the capture screen's result. The scan
     * must use request code 49374 and MyCaptureActivity.
     */
    private void scan(String text) {
        bridge.qrScan("", "function(t){}");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(49374, scan.requestCode);
        assertEquals(MyCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void qrScanOpensCaptureScreen() {
        bridge.qrScan("", "function(t){}");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        MyCaptureActivity capture = Robolectric.buildActivity(MyCaptureActivity.class, scan).setup().get();
        // The intent the bridge starts must bring up the embedded scanner's barcode view on the
        // capture screen.
        assertTrue(capture.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner).isShown());
    }

    @Test
    public void scanResultLoadsAppPageOpensOtherUrlOrReachesCallbackEscaped() {
        // The scanned text decides what happens. A URL under APP_URL is loaded in the WebView, any
        // other URL goes to an outside viewer, and anything else goes to the page's callback as a
        // quoted string.
        scan(APP_URL + "/apps/item?id=3");
        assertEquals(APP_URL + "/apps/item?id=3", shadowWebView.getLastLoadedUrl());
        scan("http://example.org/page");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://example.org/page", outside.getDataString());
        scan("it's\nA-1");
        // The text it's, then a newline, then A-1 reaches the callback as 'it\'s\nA-1'. The quote
        // and the newline are each escaped with a backslash, so the javascript: URL holds one
        // valid string literal.
        assertEquals("javascript:(function(t){})('it\\'s\\nA-1')", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void popUpKeyboardFitsContentToVisibleAreaAndBack() {
        // Robolectric's visible frame is the display's size: a shorter display is the keyboard.
        View root = activity.getWindow().getDecorView();
        View container = activity.findViewById(R.id.container);
        int fullHeight = root.getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // Half the display's height stands for a keyboard covering the lower half. That drop is
        // more than a quarter of the full height, so the container takes the visible height.
        display.setHeight(fullHeight / 2);
        // The bounds JSON gives the focused input's position; the test passes null as the second
        // argument.
        bridge.popUpKeyboard("{\"x\":10,\"y\":300}", null);
        assertEquals(fullHeight / 2, container.getLayoutParams().height);
        display.setHeight(fullHeight);
        // A global layout after the display is back to full height stands for the keyboard
        // closing, and the container returns to MATCH_PARENT.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
    }
}
