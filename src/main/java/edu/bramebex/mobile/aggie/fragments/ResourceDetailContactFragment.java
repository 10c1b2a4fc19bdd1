package edu.bramebex.mobile.aggie.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import edu.bramebex.mobile.aggie.R;

/**
 * A fragment showing a single Point of Contact: a name and a phone number
 * that can be dialed or added to the contacts.
 */
public class ResourceDetailContactFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and the reading code in onCreate; renaming a key on only one
     * side leaves the field null.
     */
    private static final String RESOURCE_ITEM_NAME = "resource_item_name";
    private static final String RESOURCE_ITEM_CONTENT = "resource_item_content";

    private Context mContext;

    private String mName;
    private String mContent;

    public ResourceDetailContactFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Bundle.getString returns null for an absent key, so a fragment built without newInstance
        // gets null fields; mContent must be non-null before the number is tapped.
        mName = arguments.getString(RESOURCE_ITEM_NAME);
        mContent = arguments.getString(RESOURCE_ITEM_CONTENT);

        // Tell fragment to receive options events.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the create-contact item is handled here and reported as consumed with true; any
        // other id goes to the superclass.
        if (id == R.id.action_resource_detail_contact_create) {
            addContact();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Inflate the menu; this adds items to the action bar if it is present.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.resource_detail, menu);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is assigned only here, so the tap handler and addContact depend on onAttach having
        // run first.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContactView(inflater, container, savedInstanceState);
    }

    /**
     * Create the Point of Contact view.
     */
    private View createContactView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Create the view for the Point of Contact
        rootView = inflater.inflate(R.layout.fragment_resource_detail_contact, container, false);

        // Show the name
        TextView title = (TextView) rootView.findViewById(R.id.resource_detail_contact_header);
        title.setText(mName);

        // Show the number
        TextView content = (TextView) rootView.findViewById(R.id.resource_detail_contact_number);
        content.setText(mContent);

        // Dial the number when it is tapped
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hyphens are stripped before the URI is built, e.g. "555-123-4567" becomes
                // "tel:5551234567"; spaces, dots and parentheses are kept.
                String phone = mContent.replace("-", "");

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));

                // The intent is passed on only when some activity resolves it, so on a device with
                // no dialer the tap does nothing.
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        return rootView;
    }

    /**
     * The number comes first and the name second, the reverse of the field order.
     */
    public static ResourceDetailContactFragment newInstance(String content, String name) {
        ResourceDetailContactFragment fragment = new ResourceDetailContactFragment();
        Bundle args = new Bundle();
        args.putString(RESOURCE_ITEM_NAME, name);
        args.putString(RESOURCE_ITEM_CONTENT, content);
        fragment.setArguments(args);
        return fragment;
    }

    private void addContact() {

        // Prefills a new contact with the name and the number exactly as shown, hyphens included;
        // nothing happens when no activity handles the insert.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, mName);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mContent);

        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
