/*
 * Binds a list of {name, package id} pairs, as built in adClass, to grid cells inflated from
 * moreapp_item. Each bind sets the cell's name and a click listener that opens the store page for
 * that pair's package.
 */
package com.mimemex.videotomp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Grid cells for MoreApps: a placeholder icon and the app's name. A tap opens the app's store page.
 */
public class moreAppAdp extends RecyclerView.Adapter<moreAppAdp.ViewHolder> {

    private Context context;
    private ArrayList<String[]> apps;

    public moreAppAdp(Context context, ArrayList<String[]> apps) {
        this.context = context;
        this.apps = apps;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per cell view, then reused on every bind.
         */
        TextView txtAppName;

        public ViewHolder(View itemView) {
            super(itemView);
            txtAppName = (TextView) itemView.findViewById(R.id.txtAppName);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.moreapp_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Element 0 is shown as the name, and element 1 forms the store URI.
        final String[] app = apps.get(position);
        holder.txtAppName.setText(app[0]);
        // A new listener is set on each bind and captures this position's entry, so a recycled
        // cell opens the app it now shows rather than the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: URI needs a store app; without one the same page opens on the web.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app[1])));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + app[1])));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One cell per entry; an empty list gives an empty grid.
        return apps.size();
    }
}
