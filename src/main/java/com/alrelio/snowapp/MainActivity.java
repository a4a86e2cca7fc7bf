/*
 * Runs the app as a full-screen WebView shell. onCreate reads version, appId, appUrl and appName
 * from the "appConfig" asset, sets up the WebView and its clients, and opens appUrl plus
 * "/apps/app-login". It exposes this activity to page JavaScript as "SnowApp", so the page can
 * start a QR scan, ask for location, store or read a login in AccountManager, and show or hide the
 * header bar. Results come back later through onActivityResult and onRequestPermissionsResult.
 * Those paths share jsCallback, the page-supplied function source that is wrapped in a
 * "javascript:" URL to deliver the result.
 */
package com.alrelio.snowapp;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.alrelio.snowapp.common.AndroidBug5497Workaround;
import com.alrelio.snowapp.common.DownloadTask;
import com.alrelio.snowapp.utils.OpenFileUtil;
import com.alrelio.snowapp.views.HeaderBarView;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MainActivity extends AppCompatActivity {
    /**
     * Replaced in onCreate with APPLICATION_ID + ".account"; every account lookup, add and removal
     * below filters by this type, so only accounts of this type are ever touched.
     */
    private static String TYPE_ACCOUNT = "com.alrelio.snowapp.account";
    private static final String prefix = "";
    private static int sequence = 1;
    private WebView mWebView;
    private LinearLayout mContainer;
    private HeaderBarView mHeaderBarView;
    /**
     * Set in onWindowFocusChanged and read by showHeaderView; both stay 0 until the window has had
     * its first focus change.
     */
    private int mContainerHeight;
    private int mHeaderViewHeight;
    /**
     * Refreshed on every onPageFinished and sent as the "cookie" entry to DownloadTask, so a
     * download carries the cookies of the last finished page.
     */
    private String mCookie;
    /**
     * Shared by qrScan and getLocation; each call overwrites it, so a result is delivered to
     * whichever callback was registered last.
     */
    private String jsCallback;
    private LocationManager locationManager;
    private String locationProvider;
    private String scanResult = "";
    private String mVersion;
    private final static String SNOW_USER_AGENT = "SnowApp";
    private ValueCallback<Uri> mUploadMessage;// 表单的数据信息
    private ValueCallback<Uri[]> mUploadMessage5;// 5.0及以上表单的数据信息
    /**
     * These request codes tell onActivityResult which pending upload callback, legacy or
     * array-based, should receive the chosen file.
     */
    public final static int FILECHOOSER_RESULTCODE = 5173; // 表单的结果回调
    public final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;// 表单的结果回调
    private String mAppId;
    private String mAppUrl;
    private String mAppName;
    /**
     * Written on the UI thread in onPageStarted and read by getIdentity, which runs on the
     * JavaScript bridge thread; volatile makes the latest write visible there.
     */
    private volatile String mPageUrl;
    /**
     * Holds a download that waited for storage permission; onRequestPermissionsResult runs it once
     * for request code 101 and then clears it.
     */
    private Runnable mPendingDownload;
    private String mRegistrationId;
    private String packageName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = BuildConfig.APPLICATION_ID;
        // Must run before any account method; with APPLICATION_ID "com.alrelio.snowInventory" the
        // type becomes "com.alrelio.snowInventory.account".
        TYPE_ACCOUNT = packageName+ ".account";
        setContentView(R.layout.activity_main);
        Properties props = new Properties();
        InputStream input = null;
        try {
            // Reads plain key=value properties; if the asset is missing or a key is absent, the
            // matching field stays null and later use sees null.
            input = getAssets().open("appConfig");
            BufferedReader bf = new BufferedReader(new InputStreamReader(input));
            props.load(bf);
            mVersion = props.getProperty("version");
            mAppId = props.getProperty("appId");
            mAppUrl = props.getProperty("appUrl");
            mAppName = props.getProperty("appName");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Makes the status bar transparent and lets content draw under it on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //安卓23开始白色又是白色顶部图标大化了你看不见我了
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flags);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            // This second call replaces the flags set just above, dropping LAYOUT_STABLE, and adds
            // LIGHT_STATUS_BAR so status icons draw dark on a light background.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        mContainer = findViewById(R.id.container);
        mHeaderBarView = findViewById(R.id.activity_main_headerbarview);
        // appName is shown only until the first page title arrives through onReceivedTitle.
        mHeaderBarView.setTitle(mAppName);
        mHeaderBarView.setLeftLayoutVisible(false);
        mHeaderBarView.setOnViewClick(new HeaderBarView.onViewClick() {
            @Override
            public void leftClick(View v) {
                // The header's left button acts as in-page back; it is shown only while history
                // exists (see onLoadResource).
                if(mWebView.canGoBack()){
                    mWebView.goBack();
                }
            }

            @Override
            public void rightClick(View v) {

            }
        });
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens; popUpKeyboard and
        // AndroidBug5497Workaround adjust the layout further.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mWebView = findViewById(R.id.activity_main_webview);
        mWebView.requestFocus();
        //WebView加载web资源
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // 设置支持通过js打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置WebView的渲染优先级。
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 设置是否支持变焦
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 打开本地缓存提供JS调用,至关重要
        settings.setDomStorageEnabled(true);
        //设置Application缓存API的最大容量
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        //设置应用缓存的路径
        settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        //设置是否允许WebView使用File协议
        settings.setAllowFileAccess(true);
        //设置是否开启应用缓存功能
        settings.setAppCacheEnabled(true);
        //追加User-Agent字段值
        String uaString = settings.getUserAgentString() + "/" + mVersion + " " + SNOW_USER_AGENT;
        settings.setUserAgentString(uaString);
        //设置是否自适应屏幕，两者合用
        mWebView.getSettings().setUseWideViewPort(true); //将图片调整到适合webView的大小
        mWebView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        // 不去掉可能有的界面底部缝隙
        mWebView.setScrollContainer(false);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded so getIdentity can check, by isAppUrl, that the current page belongs to
                // the configured app origin.
                mPageUrl = url;
                System.out.println("页面开始加载——" + url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("拦截url——" + url);
                return super.shouldOverrideUrlLoading(view, url);
            }
            @Override
            public void onLoadResource(WebView webView, String s) {
                System.out.println("资源加载" + s);
                // Recomputed on every resource load, so the back button follows the history as
                // pages change.
                mHeaderBarView.setLeftLayoutVisible(mWebView.canGoBack());
                // The script is injected only when progress reports 100, and again on any later
                // resource load at 100. It hooks click and focus on inputs with no type or a
                // text-like type. The handler sends the element's page offset {x, y} as JSON to
                // SnowApp.popUpKeyboard. The call to webInput() before its definition works
                // because JavaScript hoists function declarations.
                if(webView.getProgress() == 100){
                    // 给输入框挂上事件，聚焦时把位置传给原生层处理软键盘
                    webView.evaluateJavascript(
                            "webInput();\n" +
                                    "document.body.height=300;\n" +
                                    "function webInput() {\n" +
                                    "    var inputs = document.querySelectorAll(\"input,textarea\") || [];\n" +
                                    "    if (inputs.length === 0) {\n" +
                                    "        return;\n" +
                                    "    }\n" +
                                    "for (var index = 0; index < inputs.length; index++) {" +
                                    "        var value = inputs[index];\n" +
                                    "        var type = value.getAttribute(\"type\");\n" +
                                    "        if (type === null\n" +
                                    "            || type === \"number\"\n" +
                                    "            || type === \"search\"\n" +
                                    "            || type === \"password\"\n" +
                                    "            || type === \"tel\"\n" +
                                    "            || type === \"email\"\n" +
                                    "            || type === \"url\"\n" +
                                    "            || type === \"text\") {\n" +
                                    "            value.removeEventListener(\"click\", webInput2Android);\n" +
                                    "            value.removeEventListener(\"focus\", webInput2Android);\n" +
                                    "            value.addEventListener(\"click\", webInput2Android);\n" +
                                    "            value.addEventListener(\"focus\", webInput2Android);\n" +
                                    "        }\n" +
                                    "}}\n" +
                                    "function webInput2Android() {\n" +
                                    "    console.log(\"webInput2Android\");\n" +
                                    "    var offset = getOffset(this);\n" +
                                    "    var x = offset.x;\n" +
                                    "    var y = offset.y;\n" +
                                    "    var width = this.offsetWidth;\n" +
                                    "    var height = this.offsetHeight;\n" +
                                    "\t// Send to Android\n" +
                                    "SnowApp[\"popUpKeyboard\"](JSON.stringify(offset),null);\n" +
                                    "}\n" +
                                    "function getOffset (el) {\n" +
                                    "    var box = el.getBoundingClientRect();\n" +
                                    "    console.log('高'+box.height);\n" +
                                    "    console.log(window.pageYOffset);\n" +
                                    "    console.log('高'+box.top);\n" +
                                    "    return {\n" +
                                    "        x: box.left + window.pageXOffset - document.documentElement.clientLeft,\n" +
                                    "        y: box.top + window.pageYOffset - document.documentElement.clientTop\n" +
                                    "    }\n" +
                                    "}",
                            null);
                }
                super.onLoadResource(webView, s);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("页面加载完成"+url);
                try{
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Captures the cookies the WebView holds for this URL so native downloads can
                    // send them.
                    mCookie = cookieManager.getCookie(url);
                    super.onPageFinished(view, url);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Skips empty titles and the literal text "null", so the header keeps its previous
                // title in those cases.
                if (!title.equals("null") && title.length() > 0) {
                    mHeaderBarView.setTitle(title);
                }
                super.onReceivedTitle(view, title);
                System.out.println(title);
            }

            // The three openFileChooser overloads are not overrides; older WebViews find them by
            // name. Each chains to the three-argument form.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                System.out.println("文件选择");
                openFileChooser(valueCallback, "*/*");
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                System.out.println("文件选择");
                openFileChooser(valueCallback, acceptType, null);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType,
                                        String capture) {
                mUploadMessage = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            // For Android 5.0+
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Any earlier callback still waiting is answered with null first, so the page's
                // earlier request ends before it is replaced.
                if (mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(null);
                    mUploadMessage5 = null;
                }
                mUploadMessage5 = filePathCallback;
                // createIntent builds the picker intent from the page's accept types and mode.
                Intent contentSelectionIntent = fileChooserParams.createIntent();
                try {
                    MainActivity.this
                            .startActivityForResult(contentSelectionIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                } catch (ActivityNotFoundException e) {
                    mUploadMessage5 = null;
                    return false;// 打开失败
                }
                return true;// 打开成功
            }
        });
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handles only key-down of BACK. It consumes the key when the WebView can go back;
                // otherwise it returns false, so the activity's default back handling runs.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mWebView.canGoBack()) { //点击返回按钮的时候判断有没有上一页
                            mWebView.goBack(); // goBack()表示返回WebView的上一页面
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // The file name comes from the URL, Content-Disposition and MIME type; destPath is
                // the public Downloads folder with a trailing separator.
                String fileName= URLUtil.guessFileName(url,contentDisposition,mimetype);
                String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ File.separator;
                createDir(destPath);
                // On API 23+, requests both storage permissions under code 101 when either is
                // missing; the request runs inside the loop, so it may be sent once per missing
                // permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    for (String str : permissions) {
                        if (checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(permissions, 101);
                        }
                    }
                }
                // With write permission the download starts now. Without it, the arguments are
                // kept in mPendingDownload, and the grant under code 101 replays them.
                if(ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED){
                    Map<String, String> map = new HashMap<>();
                    map.put("cookie",mCookie);
                    // DownloadTask gets the cookie map and the URL plus full target path; on
                    // success, OpenFileUtil.openFile builds a view intent, and null from it is
                    // reported to the page as a failure.
                    new DownloadTask(map, new DownloadTask.OnTaskListener() {
                        @Override
                        public void onSuccess(String result) {
                            // Posting to the UI thread lets the code touch the WebView, show a
                            // Toast and start the activity from there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = OpenFileUtil.openFile(MainActivity.this,destPath+fileName);
                                    if(intent == null) {
                                        mWebView.loadUrl("javascript:alert('文件下载失败！')");
                                    }
                                    else {
                                        Toast.makeText(MainActivity.this, "文件下载完成", Toast.LENGTH_SHORT).show();
                                        startActivity(intent);
                                    }
                                }
                            });

                        }

                        @Override
                        public void onFailed(Exception e) {
                            System.out.println(e.getMessage());
                            mWebView.loadUrl("javascript:alert('文件下载失败！')");
                        }
                    }).execute(url, destPath + fileName);
                } else {
                    mPendingDownload = new Runnable() {
                        @Override
                        public void run() {
                            // Replays the same call with the original arguments, so the permission
                            // check runs again before downloading.
                            onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
                        }
                    };
                }

            }
        });
        // Page scripts reach the @JavascriptInterface methods below through window.SnowApp; the
        // injected input script depends on this name.
        mWebView.addJavascriptInterface(this, "SnowApp");
        // loadUrl appends "/apps/app-login" to the configured base URL.
        loadUrl(mAppUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds "%u" plus unpadded lowercase hex for each UTF-16 char; "A" (65) gives "%u41" and "中"
     * (0x4E2D) gives "%u4e2d".
     */
    private String cnToUnicode(String cn) {
        char[] chars = cn.toCharArray();
        String returnStr = "";
        for (int i = 0; i < chars.length; i++){
            returnStr += "%u" + Integer.toString(chars[i], 16);
        }
        return returnStr;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanner results from MyCaptureActivity come back under the zxing IntentIntegrator
        // request code; null data, as on cancel, is ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if(data!=null) {
                scanResult = data.getExtras().getString("SCAN_RESULT");
                // A result starting with "http" is treated as a link; if it has the app's scheme,
                // host and port, it opens in the WebView, otherwise it opens in an external
                // viewer.
                if (scanResult.startsWith("http")) {
                    if (isAppUrl(scanResult)) {
                        mWebView.loadUrl(scanResult);
                        // Clears history after the new load so back navigation does not return to
                        // pages from before the scan.
                        mWebView.clearHistory();
                        mContainer.setVisibility(View.VISIBLE);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(scanResult)));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Plain text goes to the page callback as a single-quoted JS string; the
                    // escapes keep it one literal, so "it's" becomes ('it\'s').
                    if (jsCallback != null && jsCallback.length() > 0) {
                        String scanResultEscape = scanResult
                                .replace("\\", "\\\\")
                                .replace("'", "\\'")
                                .replace("\n", "\\n")
                                .replace("\r", "\\r")
                                .replace("\t", "\\t");
                        mWebView.loadUrl("javascript:(" + jsCallback + ")('" + scanResultEscape + "')");
                    }
                }
            }
        }
        else if(requestCode == FILECHOOSER_RESULTCODE){
            if (null == mUploadMessage)
                return;
            // A cancelled pick or missing data sends null, which ends the page's upload request
            // with no file.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        }
        else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMessage5)
                return;
            // parseResult turns the result into the URI array, or null when the pick was not
            // RESULT_OK.
            mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams
                    .parseResult(resultCode, data));
            mUploadMessage5 = null;
        }
        }
    public static String urlPrefix(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        String domain = uri.getHost();
        String hst = domain.startsWith("www.") ? domain.substring(4) : domain;
        String scheme = uri.getScheme();
        int port = uri.getPort();
        return scheme.concat("://").concat(hst).concat(":").concat("" + port);
    }

    private boolean isAppUrl(String url) {
        if (mAppUrl == null || url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(mAppUrl);
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getPort() == target.getPort();
    }

    private void openAppSettings() {
        // Opens this app's system settings page, where the user can grant location permission.
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        startActivity(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Measured here because sizes are final once the window has focus; showHeaderView reuses
        // these values to restore or enlarge the container.
        mContainerHeight = mContainer.getMeasuredHeight();
        mHeaderViewHeight = mHeaderBarView.getMeasuredHeight();
    }

    private void loadUrl(String url){
        // Every call adds the login path; a null appUrl gives "null/apps/app-login".
        mWebView.loadUrl(url+"/apps/app-login");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the location request from getLocation. PERMISSION_GRANTED is 0 and
        // DENIED is -1, so grantResults[0] >= 0 means the first permission was granted. The page
        // is then reloaded, so it can call getLocation again.
        if(requestCode == 1 && grantResults.length > 0){
            if ((permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) && grantResults[0] >= 0) {
                mWebView.reload();
            } else{
                // On denial, a dialog offers to open the app settings page, because the system may
                // no longer show its own prompt.
                final AlertDialog.Builder normalDialog =
                        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                normalDialog.setTitle("提示");
                normalDialog.setMessage("当前用户未开启定位权限，请前往设置开启。");
                normalDialog.setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppSettings();
                                dialog.dismiss();
                            }
                        });
                normalDialog.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // 显示
                Dialog dialog = normalDialog.show();
                // getButton returns the buttons only after show(), so their styling must follow
                // the show call.
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                negativeButton.setBackgroundColor(Color.TRANSPARENT);
                negativeButton.setTextColor(Color.BLUE);
                negativeButton.getPaint().setFakeBoldText(true);
                positiveButton.setBackgroundColor(Color.TRANSPARENT);
                positiveButton.getPaint().setFakeBoldText(true);
                positiveButton.setTextColor(Color.BLUE);
            }
        } else if (requestCode == 101 && mPendingDownload != null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Runs the stored download once, then clears it so a later grant does not repeat it.
            mPendingDownload.run();
            mPendingDownload = null;
        }
    }
    @JavascriptInterface
    public void getLocation(final String params, final String callbackStr) {
        final MainActivity context = this;
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                jsCallback = callbackStr;
                locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                // 检查位置提供器是否可用
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!gpsEnabled) {
                    Toast.makeText(context, "GPS不可用,请开启GPS", Toast.LENGTH_SHORT).show();
                }
                if (!networkEnabled) {
                    Toast.makeText(context, "网络定位不可用", Toast.LENGTH_SHORT).show();
                }
                boolean lacksFineLocationPermission =
                        ActivityCompat.checkSelfPermission(context,
                                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
                boolean lacksCoarseLocationPermission =
                        ActivityCompat.checkSelfPermission(context,
                                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
                if (lacksFineLocationPermission && lacksCoarseLocationPermission) {
                    String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION};
                    ActivityCompat.requestPermissions(context, permissions,1);
                } else {
                    locationProvider = gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                    Location location = locationManager.getLastKnownLocation(locationProvider);
                    JSONObject res = new JSONObject();
                    if (location != null) {
                        res.put("latitude", location.getLatitude());
                        res.put("longitude", location.getLongitude());
                    }
                    getLocationMap(res);
                }
            }
        });

        }
    public void getLocationMap(JSONObject res){
        try{
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equals("wlan0")) {
                    continue;
                }
                String ip = "0.0.0.0";
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if(inetAddress.toString().length()<=16) {
                        ip = inetAddress.toString().subSequence(1, inetAddress.toString().length()).toString();
                    }
                }
                byte[] macBytes = intf.getHardwareAddress();
                List<String> strList = new ArrayList<>();
                for (byte b: macBytes) {
                    // Each byte becomes two uppercase hex digits, so bytes {0x0A, 0x1B} become
                    // "0A:1B" after the join.
                    strList.add(String.format("%02X", b));
                }
                res.put("mac",String.join(":", strList));
                res.put("ip",ip);
            } } catch (Exception e){
            e.printStackTrace();
        }
        if (jsCallback != null && jsCallback.length() > 0) {
            mWebView.loadUrl("javascript:(" + jsCallback + ")(" + res.toJSONString() + ")");
       }
    };
    @JavascriptInterface
    public void qrScan(String s, String cb) {
        // Stored before launching the scanner; onActivityResult uses it only for results that do
        // not start with "http". The first argument is ignored.
        jsCallback = cb;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, MyCaptureActivity.class);
                startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
            }
        });
    }
    @JavascriptInterface
    public String getIdentity() {
        // Returns synchronously to the page. It holds the first account of TYPE_ACCOUNT with its
        // stored password only when the current page URL matches the app origin; in every other
        // case it returns "{}".
        AccountManager mAccountManager = AccountManager.get(this);
        Account account = getAccount(mAccountManager);
        JSONObject res = new JSONObject();
        if (null != account && isAppUrl(mPageUrl)) {
            String accountName = account.name;
            String accountPassword = mAccountManager.getPassword(account);
            res.put("account", accountName);
            res.put("password", accountPassword);
        }
        return res.toJSONString();
    }
    @JavascriptInterface
    public void setIdentity (String inputJson){
        try {
            if (inputJson != null && inputJson.length() > 0) {
                JSONObject input = JSONObject.parseObject(inputJson);
                AccountManager mAccountManager = AccountManager.get(this);
                clearAccounts(mAccountManager);
                if (!input.isEmpty()) {
                    String accountName = input.getString("account");
                    String accountPassword = input.getString("password");
                    Account account = new Account(accountName, TYPE_ACCOUNT);
                    mAccountManager.addAccountExplicitly(account, accountPassword, null);
                }
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void clearIdentity (){
        final MainActivity context = this;
        // Removal is posted to the UI thread, so it finishes after this bridge call has returned.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                AccountManager mAccountManager = AccountManager.get(context);
                Account[] accounts = mAccountManager.getAccountsByType(TYPE_ACCOUNT);
                for(int i=0;i<accounts.length;i++) {
                    mAccountManager.removeAccountExplicitly(accounts[i]);
                }
            }
        });
        }
    private Account getAccount(AccountManager accountManager) {
        // When several accounts of this type exist, the first one returned by AccountManager is
        // used.
        Account[] accounts = accountManager.getAccountsByType(TYPE_ACCOUNT);
        return accounts.length > 0 ? accounts[0] : null;
    }
    private void clearAccounts(AccountManager accountManager) {
        // Removes every account of this type; setIdentity relies on this so that at most one
        // stored identity remains.
        Account[] accounts = accountManager.getAccountsByType(TYPE_ACCOUNT);
        for(int i=0;i<accounts.length;i++) {
            accountManager.removeAccountExplicitly(accounts[i]);
        }
    }
    @JavascriptInterface
    public String getAppId(){
        // Null if appConfig lacked "appId".
        return mAppId;
    }
    @JavascriptInterface
    public void showHeaderView(final boolean param){
        final int myTop;
        final int myHeight;
        if (param) {
            myTop = 0;
            myHeight = mContainerHeight;
        } else {
            myTop = -mHeaderViewHeight;
            myHeight = mContainer.getMeasuredHeight()+mHeaderViewHeight;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContainer.setY(myTop); // 动态设置上边距
                mContainer.getLayoutParams().height = myHeight;
                mContainer.requestLayout();
            }
        });

    }
    @JavascriptInterface
    public void popUpKeyboard(String js, String b) {
        // Parses the {x, y} offset sent by the injected input script and passes it to
        // AndroidBug5497Workaround to handle the keyboard; the second argument is unused.
        JSONObject bounds = JSONObject.parseObject(js);
        AndroidBug5497Workaround.assistActivity(this,bounds);
    }
    /**
     * Returns true only when mkdirs creates the directory, and false when it already exists or
     * creation fails; onDownloadStart ignores the result.
     */
    public static boolean createDir(String dirPath){
        File dir = new File(dirPath);
        if(dir.exists()){
            return false;
        } else{
            //不存在的时候，则执行创建目录的语句
            if(!dirPath.endsWith(File.separator)){
                //不是以 路径分隔符 “/”结束，则添加路径分隔符 “/”
                dirPath=dirPath+File.separator;
            }
            //创建目录
            if(dir.mkdirs()){
                return true;
            } else{
                return false;
            }
        }
    }
}
