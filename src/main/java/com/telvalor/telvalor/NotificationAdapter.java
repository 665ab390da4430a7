/*
 * Shows a JSONArray of items in a RecyclerView with two row kinds. getItemViewType checks each
 * item for a "message" key, onCreateViewHolder inflates the matching layout and the holder keeps
 * that type, and onBindViewHolder branches on the holder's type. It fills either the single
 * message text, or the name with its type text and a relative date.
 */
package com.telvalor.telvalor;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification list. Items with a "message" key are message rows (type 0); the others are
 * notifications with "userName", "type" and "created", shown with the text the push notification
 * uses.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    /**
     * Each element is read by position as a JSONObject; getItemCount is its length.
     */
    private JSONArray items;
    /**
     * The push notification's type-to-text map; an unknown type gives null.
     */
    private ContentValues notificationTypes;

    NotificationAdapter(JSONArray items, Context context) {
        this.items = items;
        notificationTypes = XimBroadcastReceiver.notificationTypes(context.getResources());
    }

    /**
     * An element that is not a JSONObject, or a bad position, throws inside and is only logged, so
     * that item is treated as a notification row.
     */
    private boolean hasMessage(int position){
        try{
            if(items.getJSONObject(position).has("message")){
                return true;
            }

        }catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {

        try {
            JSONObject item = items.getJSONObject(position);
            // The holder's own type matches getItemViewType for this position, since RecyclerView
            // creates and reuses holders per view type.
            if(holder.viewType == 0){
                holder.textView.setText(item.getString("message"));
            }else{
                // For example userName Ann with type FollowOnMe shows Ann followed by the text the
                // map holds for that type. A missing key throws and is logged, which skips the
                // rest of this binding.
                holder.textView.setText(item.getString("userName") + " " + notificationTypes.getAsString(item.getString("type")));
                holder.dateView.setText(AppUtils.timeAgo(item.getString("created")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position){
        if(hasMessage(position)){
            return 0;
        }else{
            return 1;
        }
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutType;
        if(viewType==0){
            layoutType = R.layout.comment_list_message;
        }else{
            layoutType = R.layout.notification_list_item;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutType, parent, false);

        NotificationViewHolder viewHolder = new NotificationViewHolder(v, viewType);
        return viewHolder;
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder  {
        TextView textView;
        TextView dateView;
        int viewType;

        public NotificationViewHolder(View v, int viewType) {
            super(v);
            // Only type 1 layouts have a date view; message holders leave dateView null, and
            // onBindViewHolder never touches it for them.
            if(viewType==1){
                textView = v.findViewById(R.id.comText);
                dateView = v.findViewById(R.id.comDate);
            }else{
                textView = v.findViewById(R.id.comText);
            }
            this.viewType = viewType;

        }
    }

}
