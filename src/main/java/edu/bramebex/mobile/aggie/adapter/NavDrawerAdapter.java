/*
 * Shows FeedSection items in the navigation drawer as two kinds of rows: top-level sections with a
 * name and an icon, and subsections with only a name. Sections are inflated from the constructor's
 * layout and subsections from a fixed layout. Each kind has its own holder class stored in the
 * row's tag. getView chooses the kind by isSubsection, while ListView's recycling follows
 * getItemViewType.
 */
package edu.bramebex.mobile.aggie.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import edu.bramebex.mobile.aggie.R;
import edu.bramebex.mobile.aggie.feed.FeedSection;

import java.util.List;

/**
 * An adapter to display sections in the navigation drawer.
 */
public class NavDrawerAdapter extends ArrayAdapter<FeedSection> {

    private Context mContext;
    private int mLayoutResourceId;
    private List<FeedSection> mItems;

    /**
     * Constructor
     * @param context The context
     * @param layoutResourceId The layout resource id
     * @param objects The objects
     */
    public NavDrawerAdapter(final Context context, final int layoutResourceId,
                            final List<FeedSection> objects) {
        super(context, layoutResourceId, objects);

        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mItems = objects;
    }

    @Override
    public int getItemViewType(int position) {
        // Each section's view type must be 0 or 1 to fit the two declared types, and sections and
        // subsections must have different types. ListView hands a recycled row only to a position
        // of the same type, and getView casts that row's tag to the holder for the kind chosen by
        // isSubsection.
        return mItems.get(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final FeedSection item = mItems.get(position);

        if (item.isSubsection()) {
            SubsectionViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                // Subsection rows always use this layout; the constructor's layout id applies only
                // to top-level sections.
                convertView = inflater.inflate(R.layout.list_item_nav_drawer_subsection, parent,
                        false);

                holder = new SubsectionViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.sub_section_name);

                convertView.setTag(holder);
            } else {
                holder = (SubsectionViewHolder) convertView.getTag();
            }

            holder.nameView.setText(item.getSectionName());
        } else {
            SectionViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                convertView = inflater.inflate(mLayoutResourceId, parent, false);

                holder = new SectionViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.section_name);
                holder.iconView = (ImageView) convertView.findViewById(R.id.section_icon);

                convertView.setTag(holder);
            } else {
                holder = (SectionViewHolder) convertView.getTag();
            }

            holder.nameView.setText(item.getSectionName());
            // The icon is supplied by the section as a Drawable rather than as a resource id.
            holder.iconView.setImageDrawable(item.getSectionIcon());
        }

        return convertView;
    }

    static class SectionViewHolder {
        TextView nameView;
        ImageView iconView;
    }

    static class SubsectionViewHolder {
        TextView nameView;
    }
}
