/*
 * Opens the WebView on the extra "uri" inside this app. The header's left control and the system
 * Back both walk the WebView's history before they leave the screen.
 */
package com.alrelio.snowapp;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.alrelio.snowapp.views.HeaderBarView;

/**
 * Shows the page of the extra "uri" (the privacy policy or the terms of service) under a header
 * titled by the extra "title".
 */
public class ShowActivity extends AppCompatActivity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        HeaderBarView headerBarView = findViewById(R.id.activity_show_headerbarview);
        headerBarView.setTitle(getIntent().getStringExtra("title"));
        headerBarView.setOnViewClick(new HeaderBarView.onViewClick() {
            @Override
            public void leftClick(View v) {
                onBackPressed();
            }

            @Override
            public void rightClick(View v) {

            }
        });
        mWebView = findViewById(R.id.activity_show_webview);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("uri"));
    }

    @Override
    public void onBackPressed() {
        // Back steps back through the pages the user has followed, and the activity closes only at
        // the first page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
