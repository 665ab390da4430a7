/*
 * Shows notification settings: rows with a "message" key show plain text, and the others show a
 * title with mail and push icons whose opacity reflects each flag. Tapping an icon flips that flag
 * in the shared items array and rebinds every row. It then rebuilds the full settings object from
 * all rows and sends it through ApiClient.setNotificationSettings for the stored signed-in user.
 */
package com.telvalor.telvalor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder>{
    private JSONArray items;
    private Context context;
    private SharedPreferences preferences;

    SettingsAdapter(JSONArray items, Context context) {
        this.items = items;
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Any lookup failure is logged and counts as a settings row.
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
    public void onBindViewHolder(final SettingsViewHolder holder, final int position) {

        try {
            JSONObject item = items.getJSONObject(position);
            if(holder.viewType == 0){
                holder.textView.setText(item.getString("message"));
            }else{
                holder.textView.setText(item.getString("title"));
                if(item.getBoolean("mail")){
                    // The icon keeps the same colour either way: full alpha (0xff) when enabled,
                    // partial alpha (0x55) when disabled.
                    holder.mailIcon.setTextColor(0xff50d2ca);
                }else{
                    holder.mailIcon.setTextColor(0x5550d2ca);
                }
                if(item.getBoolean("push")){
                    holder.pushIcon.setTextColor(0xff50d2ca);
                }else{
                    holder.pushIcon.setTextColor(0x5550d2ca);
                }
                // Single rows have only a mail setting, so their push icon is hidden.
                if(item.getBoolean("single")){
                    holder.pushIcon.setVisibility(View.GONE);
                }else{
                    holder.pushIcon.setVisibility(View.VISIBLE);
                }

                // Listeners keep the bound position; each toggle calls notifyDataSetChanged, so
                // rows are rebound and get fresh listeners.
                holder.mailIcon.setOnClickListener(new NotificationToggleListener(position,"mail"));
                holder.pushIcon.setOnClickListener(new NotificationToggleListener(position,"push"));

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


    class NotificationToggleListener implements View.OnClickListener {

        private int position;
        private String key;

        NotificationToggleListener(int position, String key){
            this.position = position;
            this.key = key;
        }

        public void onClick(View v) {
            try {
                // The flag is written back as the string "true" or "false". org.json's getBoolean
                // accepts these strings as well as booleans, so later reads and the loop below
                // still work.
                if(items.getJSONObject(position).getBoolean(key)){
                    items.getJSONObject(position).put(key, "false");
                }else{
                    items.getJSONObject(position).put(key, "true");
                }
                notifyDataSetChanged();
                JSONObject notificationSettings = new JSONObject();
                // Example: a non-single row named "reply" with push true and mail false adds
                // "reply": true and "replyEmail": false. A single row adds only its mail value,
                // under its name.
                for(int i=0;i < items.length(); i++){
                    if(items.getJSONObject(i).getBoolean("single")){
                        notificationSettings.put(items.getJSONObject(i).getString("name"), items.getJSONObject(i).getBoolean("mail"));
                    }else{
                        notificationSettings.put(items.getJSONObject(i).getString("name"), items.getJSONObject(i).getBoolean("push"));
                        notificationSettings.put(items.getJSONObject(i).getString("name")+"Email", items.getJSONObject(i).getBoolean("mail"));
                    }

                }
                System.out.println(notificationSettings);
                // With no stored user this parse throws and nothing is sent, but the local toggle
                // and rebind have already happened.
                JSONObject authUser = new JSONObject(preferences.getString("auth_user",""));
                ApiClient.setNotificationSettings(preferences.getString("auth_user",""), authUser.getString("nameid"), notificationSettings);


            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutType;
        if(viewType==0){
            layoutType = R.layout.comment_list_message;
        }else{
            layoutType = R.layout.settings_list_item;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutType, parent, false);

        return new SettingsViewHolder(v, viewType);
    }

    public static class SettingsViewHolder extends RecyclerView.ViewHolder  {
        TextView textView;
        IconView mailIcon, pushIcon;
        int viewType;

        public SettingsViewHolder(View v, int viewType) {
            super(v);
            if(viewType==1){
                textView = v.findViewById(R.id.comText);
                mailIcon = v.findViewById(R.id.set_mail);
                pushIcon = v.findViewById(R.id.set_push);
            }else{
                textView = v.findViewById(R.id.comText);
            }
            this.viewType = viewType;

        }
    }

}
