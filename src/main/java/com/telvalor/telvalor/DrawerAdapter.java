package com.telvalor.telvalor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for the navigation drawer. Position 0 is always the header, every other position a menu
 * row; items are JSON objects whose keys ("title", "icon", "link", "count", "disabled", "extra",
 * "subtitle") are read by onBindViewHolder.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    public JSONArray items;
    /**
     * Controls the header indicator's rotation; only changed through update, so it takes
     * effect on the next full rebind.
     */
    private boolean expanded = false;

    public static class DrawerViewHolder extends RecyclerView.ViewHolder {

        TextView rowText;
        TextView rowBadge;
        IconView rowIcon;

        TextView navName;
        TextView navEmail;
        ImageView navImage;
        IconView navIndicator;

        /**
         * Stored so onBindViewHolder can tell which set of view fields is non-null; fields of the
         * other type stay null.
         */
        int viewType;

        /**
         * Binds the views of a drawer row (view type 1) or of the header (any other type).
         *
         * @param itemView View - The inflated item view
         * @param viewType int - The view type of the item
         */
        public DrawerViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == 1){
                rowBadge = itemView.findViewById(R.id.rowBadge);
                rowText = itemView.findViewById(R.id.rowText);
                rowIcon = itemView.findViewById(R.id.rowIcon);
                this.viewType = 1;
            } else {
                navName = itemView.findViewById(R.id.nav_name);
                navEmail = itemView.findViewById(R.id.nav_email);
                navImage = itemView.findViewById(R.id.nav_image);
                navIndicator = itemView.findViewById(R.id.nav_indi);
                this.viewType = 0;
            }

        }
    }

    public DrawerAdapter(JSONArray items) {
        this.items = items;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Called by the RecyclerView to display a data at a specified position in the data set.
     * You should update the "contents" of the itemView to reflect the item at the given position.
     *
     * @param holder DrawerViewHolder - A fully constructed DrawerViewHolder.
     * @param i      int - The index of the item within the adapters data set.
     */
    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int i) {

        try {

            // Any missing key or bad index throws JSONException, caught below, leaving the row
            // partly bound with whatever a recycled holder showed before.
            JSONObject item = items.getJSONObject(i);

            if (holder.viewType == 1) {
                holder.rowText.setText(item.getString("title"));
                holder.rowIcon.setText(item.getString("icon"));

                // Only the presence of "disabled" matters, not its value; NavMenuBuilder stores an
                // empty string there.
                if (item.has("disabled")) {
                    holder.rowText.setAlpha(0.15f);
                } else {
                    holder.rowText.setAlpha(1.0f);
                }

                // The badge is hidden when "count" is absent, empty or the string "0"; any other
                // string, even non-numeric, is shown as is.
                if (item.has("count") && !item.getString("count").equals("") && !item.getString("count").equals("0")) {
                    holder.rowBadge.setVisibility(View.VISIBLE);
                    holder.rowBadge.setText(item.getString("count"));
                } else {
                    holder.rowBadge.setVisibility(View.GONE);
                }

                // Every branch sets both alpha and colour explicitly, because holders are recycled
                // and would otherwise keep the previous row's styling.
                if (item.has("extra")) {
                    holder.rowIcon.setAlpha(0.0f);
                    holder.rowText.setTextColor(0xFF50D2CA);
                } else {
                    holder.rowIcon.setAlpha(1.0f);
                    holder.rowText.setTextColor(0xFF999999);
                }
            } else {

                // Reset to the placeholder first so a recycled header never shows a stale avatar
                // while the new one loads.
                holder.navImage.setImageResource(R.drawable.acc_circle);

                if (item.getString("icon").equals("")) {
                    holder.navImage.setImageResource(R.drawable.acc_circle);
                } else {
                    // load the avatar, keeping the current image while loading and on error
                    RequestCreator request = Picasso.with(holder.navImage.getContext()).load(item.getString("icon"));
                    request.placeholder(holder.navImage.getDrawable());
                    request.error(holder.navImage.getDrawable());
                    request.into(holder.navImage);
                }

                holder.navName.setText(item.getString("title"));
                holder.navEmail.setText(item.getString("subtitle"));

                // A "login" link marks the signed-out header, which has no account switcher to
                // expand, so the indicator is hidden.
                if (item.getString("link").equals("login")) {
                    holder.navIndicator.setVisibility(View.GONE);
                } else {
                    holder.navIndicator.setVisibility(View.VISIBLE);

                    if(expanded) {
                        // 180 degrees flips the indicator while the switch menu is expanded.
                        holder.navIndicator.setRotation(180);
                    } else {
                        holder.navIndicator.setRotation(0);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole list and the expanded flag together, then rebinds every row so the header
     * indicator picks up the new state.
     */
    public void update(JSONArray items, boolean expand) {
        this.items = items;
        this.expanded = expand;

        this.notifyDataSetChanged();

    }

    /**
     * Return the view type of the item at position: 0 for the header, 1 for a drawer row.
     *
     * @param position int - The index of the item within the adapters data set.
     * @return A type identifier for designating how the view should be created
     */
    @Override
    public int getItemViewType(int position) {

        if (isHeader(position)) {
            return 0;
        }
        return 1;
    }

    /**
     * Only position 0 is the header, so the first element of items must be the header object.
     */
    public boolean isHeader(int position) {
        return position == 0;
    }

    /**
     * Called by the RecyclerView to create a view holder for the given view type.
     *
     * @param parent   ViewGroup - The parent view group
     * @param viewType int - The Android create view type
     * @return DrawerViewHolder - A fully constructed DrawerViewHolder, or null for an unknown type.
     */
    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);
            return new DrawerViewHolder(itemView, viewType);
        } else if (viewType == 0) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
            return new DrawerViewHolder(itemView, viewType);
        }
        // Only types 0 and 1 are produced by getItemViewType, so this branch is not reached by
        // this adapter.
        return null;
    }
}
