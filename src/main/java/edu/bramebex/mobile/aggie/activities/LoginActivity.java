/*
 * Runs a web login in a WebView with JavaScript on and returns the login ticket to the calling
 * activity. A WebViewClient checks each navigation for a "ticket" query parameter. When one
 * appears, the activity finishes with RESULT_OK and the ticket in the "cas_ticket" extra. Leaving
 * the screen any other way sets no result, so the caller sees RESULT_CANCELED.
 */
package edu.bramebex.mobile.aggie.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.service.TrackingService;

/**
 * Activity for Login screen
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TICKET_QUERY_PARAM = "ticket";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final WebView mWebView = (WebView) findViewById(R.id.login_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Intercept navigation and return the ticket from the redirect URL
        mWebView.setWebViewClient(new WebViewClient() {
            // The first navigation that carries a "ticket" parameter ends the activity with it as
            // the result; the page loads every other navigation itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // get and store ticket
                Uri uri = Uri.parse(url);
                String ticket = uri.getQueryParameter(TICKET_QUERY_PARAM);
                // Without the parameter, false lets the WebView load the page as usual.
                if (ticket == null) {
                    return false;
                }
                Bundle bundle = new Bundle();
                bundle.putString("cas_ticket", ticket);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                // True stops the WebView from loading the redirect page, since the activity is
                // already finishing.
                return true;
            }
        });

        mWebView.loadUrl("https://login.example/cas/login?service=https%3A%2F%2Fapp.example");

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Tracked on every start, so a return to the login screen counts again.
        TrackingService.getInstance().trackScreen("LoginActivity");
    }
}
