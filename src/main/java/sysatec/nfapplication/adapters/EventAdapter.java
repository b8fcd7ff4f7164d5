/*
 * Binds EventInfo entries into a RecyclerView, showing footer entries as progress-bar rows and all
 * other entries as event cells with name, time range, comment, favorites count and icon.
 * getItemViewType reads the footer flag, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills only event cells. Tapping an event cell opens EventDetailActivity with
 * the event's id and no first_page extra.
 */
package sysatec.nfapplication.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import sysatec.nfapplication.EventDetailActivity;
import sysatec.nfapplication.R;

public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; footer entries map to
     * TYPE_PROG.
     */
    final int TYPE_PROG = 0;
    final int TYPE_ITEM = 1;

    Activity activity;
    ArrayList<EventInfo> infoList;

    public EventAdapter(Activity activity, ArrayList<EventInfo> list) {
        this.activity = activity;
        infoList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // vh would stay null for an unknown code, but getItemViewType only returns these two.
        RecyclerView.ViewHolder vh = null;

        if(viewType == TYPE_ITEM) {
            // create a new view
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cell_event, parent, false);
            vh = new EventViewHolder(v);
        }
        else if(viewType == TYPE_PROG){
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.progress_bar, parent, false);
            vh = new ProgViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Progress rows are skipped because a footer entry carries nothing to display.
        if(holder.getClass() == EventViewHolder.class) {
            EventViewHolder vh = (EventViewHolder) holder;
            final EventInfo info = infoList.get(position);
            vh.eventName.setText(info.name);
            vh.eventTime.setText(info.get_time());
            vh.eventComment.setText(info.comment);
            // Concatenating with "" turns the count into a String; passing the int to setText
            // would make it be read as a resource id.
            vh.eventFavoCount.setText(info.favoritesCount +"");
            // A non-null picture is loaded by Picasso, which falls back to the launcher icon on
            // error; a null picture shows that icon directly.
            if(info.picture != null) {
                Context c = vh.eventIcon.getContext();
                Picasso.with(c)
                        .load(info.picture)
                        .error(R.mipmap.ic_launcher_round)
                        .into(vh.eventIcon);
            }
            else{
                vh.eventIcon.setImageDrawable(
                        ResourcesCompat.getDrawable(activity.getResources(), R.mipmap.ic_launcher_round, null)
                );
            }

            // The listener captures this position's final info; a recycled cell gets a new
            // listener, which replaces the old one on each bind.
            vh.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, EventDetailActivity.class);
                    intent.putExtra("event_id", info.id);
                    activity.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return infoList.size();
    }

    @Override
    public int getItemViewType(int position){
        // For example, a list ending in a footer entry shows its last row as a spinner while the
        // rows before it are event cells.
        return infoList.get(position).footer ? TYPE_PROG : TYPE_ITEM;
    }

    public class ProgViewHolder extends RecyclerView.ViewHolder{
        public ProgressBar progressBar;

        public ProgViewHolder(View v){
            super(v);

            progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Looks up the cell views by id once; v is the whole cell and serves as the click target.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        public View v;

        BootstrapCircleThumbnail eventIcon;
        TextView eventName;
        TextView eventTime;
        TextView eventComment;
        TextView eventFavoCount;

        public EventViewHolder(View v) {
            super(v);

            this.v = v;

            eventIcon = (BootstrapCircleThumbnail)v.findViewById(R.id.event_icon);
            eventName = (TextView) v.findViewById(R.id.circle_name);
            eventTime = (TextView) v.findViewById(R.id.event_time);
            eventComment = (TextView) v.findViewById(R.id.event_comment);
            eventFavoCount = (TextView) v.findViewById(R.id.event_favo_count);

        }
    }
}
