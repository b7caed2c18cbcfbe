/*
 * Runs the Instagram OAuth consent page inside a WebView and gives the resulting authorization
 * code back to the calling activity. The client checks every navigation. When the page redirects
 * to the app's callback address, it reads the code query parameter from it and returns that as the
 * "code" extra with RESULT_OK. The activity then closes instead of loading that address.
 */
package com.veldator.android.ui.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldator.android.R;
import com.veldator.android.ui.BaseActivity;
import com.veldator.android.util.StringUtils;
import com.veldator.android.util.UiUtils;

public class InstaInActivity extends BaseActivity {
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insta_in_a);
        UiUtils.configureTop(this, findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                // The OAuth redirect carries the authorization code as a query parameter
                if (urlString.startsWith("https://api.app.example/in/instagram")) {
                    // If the redirect has no code parameter, getQueryParameter gives null, and
                    // null is what the extra carries.
                    done(Uri.parse(urlString).getQueryParameter("code"));
                    // Returning true stops the WebView from loading the callback address itself.
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, urlString);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The redirect_uri sent here must match the prefix checked in shouldOverrideUrlLoading,
        // otherwise the code is never captured and the page just loads.
        webView.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=" +
                StringUtils.urlEncode("https://api.app.example/in/instagram") + "&response_type=code");
    }

    private void done(String code) {
        Intent intent = new Intent();
        intent.putExtra("code", code);
        // Leaving by up or back instead skips this call, so the caller gets the default canceled
        // result, which MeEditActivity ignores.
        setResult(RESULT_OK, intent);
        supportFinishAfterTransition();
    }
}
