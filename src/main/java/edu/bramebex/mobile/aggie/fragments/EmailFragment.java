/*
 * Loads the fixed campus email address into the layout's WebView with JavaScript on, and keeps
 * every followed link inside that WebView. When a page fails to load, it shows a toast, replaces
 * the page with an inline message and logs the failure. The context stored in onAttach serves all
 * of its toasts, so onAttach must run before onCreateView.
 */
package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.activities.MainActivity;
import edu.bramebex.mobile.aggie.service.TrackingService;

/**
 * Shows the campus email site in an embedded WebView.
 */
public class EmailFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView and before the WebView callbacks that use
     * it.
     */
    private Context mContext;
    private static final String EMAIL_URL = "https://mail.bramebex.edu";
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static EmailFragment newInstance(int sectionNumber) {
        EmailFragment fragment = new EmailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so each return to this screen is tracked again.
        TrackingService.getInstance().trackScreen("EmailFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or the cast below throws ClassCastException.
        this.mContext = context;
        ((MainActivity) context).setActionBarTitle(getString(R.string.drawer_item_title_email));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email, container, false);

        WebView wv = view.findViewById(R.id.email_web_view);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.requestFocus(View.FOCUS_DOWN);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                view.loadData("<html><body style='background: white; padding: 16px; font-size: x-large'><p style='color: black;'>Unable to access email. Please check if your network connection is working properly or try again later.</p></body></html>", "text/html", null);
                Log.e("Aggie Mobile", "EmailFragment.onReceivedError");
            }

            // Loading the url here and returning true keeps links inside this WebView instead of
            // handing them to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        wv.loadUrl(EMAIL_URL);
        // loadUrl only starts the load, so this toast appears before the page arrives.
        Toast.makeText(mContext, R.string.loading, Toast.LENGTH_SHORT).show();

        return view;
    }
}
