/*
 * Shows a splash screen that reads settings from the appConfig asset, then either shows a
 * personal-information dialog or goes straight on to navigation. The dialog shows on first run,
 * and again on later runs until the user agrees. The dialog text comes from privacy.txt. Two
 * phrases in it become links that open ShowActivity with URLs from appConfig. Agreeing stores a
 * preference flag and calls enterHome. enterHome waits on a background thread, then opens
 * GuideActivity or MainActivity and finishes this activity.
 */
package com.alrelio.snowapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alrelio.snowapp.utils.PrefUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set only from the "version" key of appConfig; stays null if the asset cannot be read.
     */
    private String mVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Properties properties = new Properties();
        // appConfig is parsed as a properties file. If opening fails, properties stays empty,
        // so the later getProperty calls return null and ShowActivity receives null URLs.
        try (InputStream in = getAssets().open("appConfig")) {
            BufferedReader bf = new BufferedReader(new InputStreamReader(in));
            properties.load(bf);
            mVersion = properties.getProperty("version");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The flag defaults to false and is only set to true by the agree handler below, so the
        // dialog returns on every launch until then.
        if (!PrefUtils.getBoolean(getApplicationContext(), "agreePolicy", false)) {
            String privacy = initAssets("privacy.txt");
            final String TermsOfService = properties.getProperty("termsOfService");
            final String PrivacyPolicy = properties.getProperty("privacyPolicy");
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
            //获取对象
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setView(view)
                    .show();
            TextView tv_title = view.findViewById(R.id.tv_title);
            tv_title.setText("个人信息保护指引");
            TextView tv_content = view.findViewById(R.id.tv_content);
            tv_content.setText(privacy);
            // The builder holds the same text as the plain setText above; the later setText
            // replaces it with this spanned version.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(privacy);
            // indexOf finds the first occurrence, and the span covers the whole marker including
            // its brackets. The marker must appear in privacy.txt, since a missing one gives -1
            // and a negative span range.
            int start = privacy.indexOf("《隐私政策》");
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(SplashActivity.this, ShowActivity.class);
                    intent.putExtra("uri", PrivacyPolicy);
                    intent.putExtra("title", "隐私政策");
                    startActivity(intent);
                }
            }, start, start + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int start2 = privacy.indexOf("《服务协议》");
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(SplashActivity.this, ShowActivity.class);
                    intent.putExtra("uri", TermsOfService);
                    intent.putExtra("title", "服务协议");
                    startActivity(intent);
                }
            }, start2, start2 + "《服务协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv_content.setText(builder);
            //让链接可以点击
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());

            // With both flags off, only the two buttons can close the dialog; the empty
            // onBackPressed also keeps Back from leaving the activity.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            //2、屏幕大小适配
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            //2.1获取到对话框的window
            Window dialogWindow = dialog.getWindow();
            //2.2从对话框的window中拿到布局
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            // Integer arithmetic truncates; a 1080x1920 screen gives a dialog of 864x640 pixels.
            params.width = dm.widthPixels * 4 / 5;
            params.height = dm.heightPixels * 1 / 3;
            //2.3把处理好的params设置到dialogWindow
            dialog.getWindow().setAttributes(params);
            // A transparent window background lets the inflated layout's own background show as
            // the dialog's shape.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


            // The button found by id btn_agree dismisses the dialog, finishes the activity and
            // ends the process. Nothing is stored, so the dialog appears again next launch.
            Button btn_cancel = view.findViewById(R.id.btn_agree);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                    System.exit(0);
                }
            });
            Button btn_agree = view.findViewById(R.id.btn_disagree);
            btn_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Storing the flag makes later launches skip the dialog and call enterHome
                    // directly. The application's initSDK then runs before navigation starts.
                    PrefUtils.putBoolean(getApplicationContext(), "agreePolicy", true);
                    ((AppApplication) getApplication()).initSDK();

                    //进入应用主页
                    enterHome();
                }
            });
        } else {
            enterHome();
        }
    }

    private void enterHome() {
        // The 2000 ms wait runs off the main thread, so the splash keeps drawing. finish at the
        // end runs after whichever startActivity was chosen.
        new Thread() {
            @Override
            public void run() {

                //停留2000ms
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // has_show_guide picks MainActivity. Otherwise the guide opens only if at least
                // one image array has entries.
                if (PrefUtils.getBoolean(getApplicationContext(), "has_show_guide", false)) {

                    //进入主界面
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                } else {
                    Resources resources = getResources();
                    TypedArray backgrounds = resources.obtainTypedArray(R.array.backgroundImages);
                    TypedArray foregrounds = resources.obtainTypedArray(R.array.foregroundImages);
                    int backgroundCount = backgrounds.length();
                    int foregroundCount = foregrounds.length();
                    backgrounds.recycle();
                    foregrounds.recycle();

                    if (backgroundCount > 0 || foregroundCount > 0) {
                        //进入引导界面
                        Intent intent = new Intent(getApplicationContext(), GuideActivity.class);

                        startActivity(intent);
                    } else {
                        // With both arrays empty there is no guide to show, so the flag is set
                        // here and later launches go straight to MainActivity.
                        PrefUtils.putBoolean(getApplicationContext(), "has_show_guide", true);
                        //进入主界面
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);

                    }

                }
                //销毁开屏页面
                finish();
            }
        }.start();
    }

    /**
     * The empty override ignores Back during both the delay and the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Returns null if the asset cannot be opened or read.
     */
    public String initAssets(String url) {
        InputStream in;
        String content = null;
        try {
            in = getAssets().open(url);
            content = getString(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Reads line by line and appends "\n" after each line. For example, "a\r\nb" becomes "a\nb\n".
     * An empty stream yields "".
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
