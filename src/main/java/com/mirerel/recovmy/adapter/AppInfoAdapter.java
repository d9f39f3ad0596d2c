/*
 * Shows a list of AppInfo entries in a RecyclerView, each row with an icon, a name and an install
 * button. The adapter reads the caller's list directly, so that list's size and order decide the
 * rows. A tap on the button or on the whole row builds a market details URI from the entry's
 * package name and starts it through the activity passed to the constructor.
 */
package com.mirerel.recovmy.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerel.recovmy.HomeActivity;
import com.mirerel.recovmy.TvActivity;
import com.mirerel.recovmy.model.AppInfo;
import com.restore.deleted.pictures.video.R;

import java.util.ArrayList;

public class AppInfoAdapter extends RecyclerView.Adapter{

    private LayoutInflater layoutInflater;
    /**
     * Held by reference, not copied, so changes to the caller's list appear only after the adapter
     * is notified.
     */
    private ArrayList<AppInfo> appList;
    /**
     * Kept so taps can launch intents; its runtime type decides whether a tap does anything.
     */
    private Activity activity;

    public AppInfoAdapter(Activity activity, ArrayList<AppInfo> appList){
        layoutInflater=LayoutInflater.from(activity);
        this.appList=appList;
        this.activity=activity;
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    @Override
    public AppInfoAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=layoutInflater.inflate(R.layout.app_info_item,parent,false);
        AppInfoAdapter.AppViewHolder appViewHolder=new AppInfoAdapter.AppViewHolder(view);
        return appViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppInfoAdapter.AppViewHolder viewHolder=(AppInfoAdapter.AppViewHolder)holder;
        // Final so that both click listeners below capture the entry bound to this row.
        final AppInfo appInfo= appList.get(position);
        viewHolder.icon.setImageResource(appInfo.getIconResId());
        viewHolder.name.setText(appInfo.getName());
        viewHolder.installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + appInfo.getPackageName()));
                // Only a HomeActivity or TvActivity host starts the intent; with any other
                // activity type the tap does nothing.
                if(activity instanceof HomeActivity)
                    activity.startActivity(intent);
                else if(activity instanceof TvActivity)
                    activity.startActivity(intent);
            }
        });
        // The whole row repeats the button's action, so tapping anywhere on it opens the same
        // page.
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + appInfo.getPackageName()));
                if(activity instanceof HomeActivity)
                    activity.startActivity(intent);
                else if(activity instanceof TvActivity)
                    activity.startActivity(intent);
            }
        });
    }

    /**
     * Caches the four views looked up once per inflated row, so binding does not search the layout
     * again.
     */
    class AppViewHolder extends RecyclerView.ViewHolder{
        private ImageView icon;
        private TextView name;
        private Button installButton;
        private LinearLayout itemLayout;

        private AppViewHolder(View itemView) {
            super(itemView);
            icon=(ImageView)itemView.findViewById(R.id.appIcon);
            name=(TextView)itemView.findViewById(R.id.appName);
            installButton=(Button) itemView.findViewById(R.id.btInstall);
            itemLayout=(LinearLayout)itemView.findViewById(R.id.itemLayout);
        }
    }
}
