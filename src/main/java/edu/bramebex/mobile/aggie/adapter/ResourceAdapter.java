/*
 * Lists ResourceItem entries grouped under section headers in one ListView. Each item's view type
 * picks the row: type 1 shows the section name in a header layout, and any other type shows the
 * resource's name, its content and an optional link icon in the constructor's layout. Both kinds
 * of row are inflated only when no recycled row is offered, and their views are cached in a holder
 * kept in the row's tag.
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
import edu.bramebex.mobile.aggie.feed.ResourceItem;

import java.util.List;

/**
 * Handles the display of resources and their section headers.
 */
public class ResourceAdapter extends ArrayAdapter<ResourceItem> {

    private Context mContext;
    private List<ResourceItem> mResourceList;
    private int mLayoutResourceId;

    public ResourceAdapter(Context context, int layoutResourceId, List<ResourceItem> items) {
        super(context, layoutResourceId, items);

        mContext = context;
        mResourceList = items;
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public int getViewTypeCount() {
        // Two types means getViewType must return 0 or 1. ListView keeps a separate recycle bin
        // for each type, so a header row is not handed back to a resource position.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mResourceList.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // View type 1 is a section header
        if (getItemViewType(position) == 1) {
            return getHeaderView(position, convertView, parent);
        }

        return getResourceView(position, convertView, parent);
    }


    private View getResourceView(int position, View convertView, ViewGroup parent) {
        final ResourceItem resourceItem = mResourceList.get(position);

        ResourceViewHolder resourceHolder = null;

        if (convertView == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(mLayoutResourceId, parent, false);

            resourceHolder = new ResourceViewHolder();

            resourceHolder.nameView = (TextView) convertView.findViewById(R.id
                    .list_item_resource_name);
            resourceHolder.contentView = (TextView) convertView.findViewById(R.id
                    .list_item_resource_content);

            convertView.setTag(resourceHolder);
        } else {
            resourceHolder = (ResourceViewHolder) convertView.getTag();
        }

        // The link icon is not cached in the holder, so it is looked up on every bind.
        final ImageView browserLinkImage = (ImageView) convertView
                .findViewById(R.id.list_item_resource_browser_link_icon);

        // Visibility is set on every bind so a recycled row does not keep the icon from a previous
        // item; the icon shows only when the kind is exactly "link".
        browserLinkImage.setVisibility(resourceItem.getKind().equals("link") ?
                View.VISIBLE : View.GONE);

        resourceHolder.nameView.setText(resourceItem.getName());
        resourceHolder.contentView.setText(resourceItem.getContent());

        return convertView;
    }

    private View getHeaderView(int position, View convertView, ViewGroup parent) {
        final ResourceItem resourceItem = mResourceList.get(position);

        HeaderViewHolder headerHolder;

        if (convertView == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_item_resource_header, parent, false);

            headerHolder = new HeaderViewHolder();

            headerHolder.nameView = (TextView) convertView.findViewById(R.id
                    .list_item_resource_header_name);

            convertView.setTag(headerHolder);
        } else {
            headerHolder = (HeaderViewHolder) convertView.getTag();
        }

        // Header rows show the item's section name rather than its own name.
        headerHolder.nameView.setText(resourceItem.getResourceSection());

        return convertView;
    }

    private static class ResourceViewHolder {
        TextView nameView;
        TextView contentView;
    }

    private static class HeaderViewHolder {
        TextView nameView;
    }

}
