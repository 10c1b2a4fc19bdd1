/*
 * Shows one resource passed as JSON in the "resource_item" extra. onCreate parses it into a
 * ResourceItem, and showResourceDetail branches on its kind. "link" opens the content as a URL in
 * another app and finishes; "phone" puts a contact fragment with the content and name in the
 * container. Any other kind, or a parse failure, leaves only the generic title.
 */
package edu.bramebex.mobile.aggie.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.ResourceItem;
import edu.bramebex.mobile.aggie.fragments.ResourceDetailContactFragment;
import edu.bramebex.mobile.aggie.service.TrackingService;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDetailActivity extends AppCompatActivity {

    /**
     * Set only when parsing succeeds, and showResourceDetail runs only after that.
     */
    private ResourceItem mResourceListItem;


    // Opens a link resource in another app, or shows a phone resource in a contact fragment
    private void showResourceDetail() {

        String resourceName = mResourceListItem.getName();
        String resourceContent = mResourceListItem.getContent();
        String resourceKind = mResourceListItem.getKind();


        // The kind check is exact and case-sensitive, so any value other than "link" or "phone"
        // adds nothing to the screen.
        if(resourceKind.equals("link")) {
        //Gives the text of the NavBar the name of given resource
            setTitle(getString(R.string.resource_list_item) + ": " + resourceName);

            Uri url = Uri.parse(resourceContent);

            Intent linkIntent = new Intent(Intent.ACTION_VIEW, url);

            // Null when no installed app can view the URL; the activity then stays open and shows
            // only the title.
            if (linkIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(linkIntent);

                // Finishes so that Back from the viewer skips this otherwise empty screen.
                finish();
            }
        }
        else if(resourceKind.equals("phone")){

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft;

            ResourceDetailContactFragment fragment = ResourceDetailContactFragment.newInstance(resourceContent, resourceName);

            ft = fm.beginTransaction();
            // replace, not add, so running again after recreation swaps in a fresh fragment
            // instead of stacking a second one.
            ft.replace(R.id.container_resource_detail, fragment);
            ft.commit();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_detail);

        Bundle bundle = getIntent().getExtras();

        String resourceData = bundle.getString("resource_item");

        setTitle(R.string.resource_list_item);

        try {
            JSONObject jsonObject = new JSONObject(resourceData);

            mResourceListItem = new ResourceItem(jsonObject);

            showResourceDetail();
        }catch(JSONException e) {
            // A parse failure is only logged; the activity stays on screen with the generic title.
            Log.e("Aggie Mobile", "ERROR : Exception : ResourceDetailActivity : onCreate : JSON error", e);
        }

        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onStart() {
        super.onStart();
        TrackingService.getInstance().trackScreen(ResourceDetailActivity.class.getSimpleName());
    }

}
