/*
 * Shows the course-schedule web page in a WebView with JavaScript enabled, and routes every link
 * back into the same view. On a load error the page is replaced with a built-in notice. The title
 * is set twice: through MainActivity's action bar in onAttach and through the activity title in
 * onCreate. The host must therefore be a MainActivity.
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

public class CoursesFragment extends Fragment {

    private Context mContext;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String COURSES_URL = "https://my.bramebex.edu/schedulebuilder/index.cfm?sb";

    /**
     * Returns the plain Fragment type. The section number is stored in the arguments under
     * ARG_SECTION_NUMBER.
     */
    public static Fragment newInstance(int sectionNumber) {
        Fragment fragment = new CoursesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackingService.getInstance().trackScreen("CoursesFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        ((MainActivity) context).setActionBarTitle(getString(R.string.drawer_item_title_courses));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the activity's own title, separate from the action bar title set in onAttach.
        getActivity().setTitle(R.string.drawer_item_title_courses);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_courses, container, false);

        WebView wv = view.findViewById(R.id.courses_web_view);
        wv.getSettings().setJavaScriptEnabled(true);
        // Moves input focus into the web view so form fields on the page can take input.
        wv.requestFocus(View.FOCUS_DOWN);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error, a toast appears and the content is replaced by a static page
                // with the error text, so a blank or error page never stays on screen.
                Toast.makeText(mContext, R.string.error_cannot_load_data, Toast.LENGTH_SHORT).show();
                view.loadData("<html><body style='background: white; padding: 16px; font-size: x-large'><p style='color: black;'>Unable to access UC Davis Schedule Builder. Please check if your network connection is working properly or try again later.</p></body></html>", "text/html", null);
                Log.e("Aggie Mobile", "CoursesFragment.onReceivedError");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every followed link loads in this WebView rather than being handed to another
                // app. Returning true marks the URL as handled.
                view.loadUrl(url);
                return true;
            }
        });

        wv.loadUrl(COURSES_URL);
        // The loading toast appears as soon as the load starts, without waiting for the page to
        // finish.
        Toast.makeText(mContext, R.string.loading, Toast.LENGTH_SHORT).show();

        return view;
    }
}
