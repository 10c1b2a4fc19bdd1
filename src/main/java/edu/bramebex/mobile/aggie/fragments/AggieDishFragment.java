/*
 * Shows the dining web page in a WebView, keeps clicked links inside that view, and swaps in an
 * inline message when loading fails. onAttach keeps the host context and sets the action bar
 * title, and onCreateView later uses that context for its toasts. The cast in onAttach needs the
 * host to be a MainActivity.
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

public class AggieDishFragment extends Fragment {
  private static final String ARG_SECTION_NUMBER = "section_number";
  private static final String AGGIE_DISH_URL = "https://housing.university.example/dining";

  private Context mContext;

  /**
   * The section number goes into the arguments bundle so it is kept when the system recreates the
   * fragment.
   */
  public static AggieDishFragment newInstance(int sectionNumber) {
    AggieDishFragment fragment = new AggieDishFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_SECTION_NUMBER, sectionNumber);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onStart() {
    super.onStart();
    TrackingService.getInstance().trackScreen("AggieDishFragment");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // Kept for the toasts in onCreateView and in the error callback, both of which run after
    // attach.
    mContext = context;

    ((MainActivity) mContext).setActionBarTitle(getString(R.string.drawer_item_title_aggie_dish));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View rootView = inflater.inflate(R.layout.fragment_aggie_dish, container, false);

    WebView aggieDishWebView;
    aggieDishWebView = (WebView) rootView.findViewById(R.id.aggie_dish_web_view);
    // JavaScript is switched on before the first loadUrl so the page's scripts run from the first
    // load.
    aggieDishWebView.getSettings().setJavaScriptEnabled(true);
    aggieDishWebView.requestFocus(View.FOCUS_DOWN);
    aggieDishWebView.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
          }

          @Override
          public void onReceivedError(
              WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
            // The failed page is replaced with a small static HTML message so the view is not left
            // blank.
            view.loadData(
                "<html><body style='background: white; padding: 16px; font-size: x-large'>"
                    + "<p style='color: black;'>"
                    + "Unable to access Aggie Dish. Please check if your network connection is working properly or try again later."
                    + "</p>"
                    + "</body></html>",
                "text/html",
                null);
            Log.e("Aggie Mobile", "AggieDishFragment.onReceivedError");
          }
        });
    aggieDishWebView.loadUrl(AGGIE_DISH_URL);
    // loadUrl returns before the page arrives, so this toast shows while the load is still in
    // progress.
    Toast.makeText(mContext, R.string.loading, Toast.LENGTH_SHORT).show();

    return rootView;
  }
}
