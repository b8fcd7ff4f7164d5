/*
 * Binds a list of CommentInfo entries into a RecyclerView. An entry flagged footer becomes a
 * progress-bar row, and every other entry becomes a comment cell. getItemViewType reads the footer
 * flag, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only comment
 * cells. The setClick flag is fixed at construction and picks one of two presentations: clickable
 * cells that open the event and hide the user name, or plain cells that hide the event name and
 * icon. The adapter keeps the list reference it was given, so changes to that list show once the
 * adapter is notified.
 */
package sysatec.nfapplication.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

import sysatec.nfapplication.EventDetailActivity;
import sysatec.nfapplication.R;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder; their values
     * only need to differ from each other.
     */
    final int TYPE_PROG = 0;
    final int TYPE_ITEM = 1;

    Activity activity;
    ArrayList<CommentInfo> infoList;
    boolean isDetail = false;
    /**
     * When true, each cell opens the event detail screen on tap and hides the user name; when
     * false, cells show no event name or icon.
     */
    boolean setClick;

    public CommentAdapter(Activity activity, ArrayList<CommentInfo> infoList, boolean setClick) {
        this.activity = activity;
        this.infoList = infoList;
        this.setClick = setClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Any code other than TYPE_ITEM gets the progress-bar layout, and getItemViewType only
        // returns the two codes above.
        if(viewType == TYPE_ITEM) {
            // create a new view
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cell_comment, parent, false);
            vh = new CommentViewHolder(v);
        }
        else{
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.progress_bar, parent, false);
            vh = new ProgViewHolder(v);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The exact class comparison lets ProgViewHolder rows pass through unbound, since a footer
        // entry has nothing to show.
        if(holder.getClass() == CommentViewHolder.class) {
            final CommentViewHolder vh = (CommentViewHolder) holder;
            final CommentInfo comment = infoList.get(position);

            // When the picture is empty the default icon is set and a pending load is cancelled, so a
            // recycled cell does not keep the icon from whichever comment it showed before.
            if(!StringUtils.isEmpty(comment.eventPicture)) {
                Context c = vh.eventIcon.getContext();
                Picasso.with(c)
                        .load(comment.eventPicture)
                        .error(R.mipmap.ic_launcher_round)
                        .into(vh.eventIcon);
            } else {
                Picasso.with(vh.eventIcon.getContext()).cancelRequest(vh.eventIcon);
                vh.eventIcon.setImageResource(R.mipmap.ic_launcher_round);
            }
            vh.eventName.setText(comment.eventName);
            vh.commentTime.setText(comment.time);
            vh.comment.setText(comment.comment);
            vh.userName.setText(comment.userName);

            // The listener captures this position's final comment; rebinding a recycled cell sets
            // a new listener, which replaces the old one.
            if(setClick) {
                vh.v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the commented event on its comment tab (first_page 2).
                        Intent intent = new Intent(activity, EventDetailActivity.class);
                        intent.putExtra("event_id", comment.eventId);
                        intent.putExtra("first_page", 2);
                        activity.startActivity(intent);
                    }
                });

                vh.userName.setVisibility(View.GONE);
            }
            else{
                vh.eventName.setVisibility(View.GONE);
                vh.eventIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count includes any footer entry, because it sits in infoList like a normal row.
        return infoList.size();
    }

    @Override
    public int getItemViewType(int position){
        // For example, three comments followed by a footer entry give types 1, 1, 1, 0, so the
        // fourth row is a spinner.
        return infoList.get(position).footer ? TYPE_PROG : TYPE_ITEM;
    }

    /**
     * Holds the loading row; this adapter looks up progressBar but never changes it.
     */
    public class ProgViewHolder extends RecyclerView.ViewHolder{
        public ProgressBar progressBar;

        public ProgViewHolder(View v){
            super(v);

            progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Looks up the cell's views by id once, so binding only sets their content; v is the whole
     * cell and serves as the click target.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        public View v;

        BootstrapCircleThumbnail eventIcon;
        TextView eventName;
        TextView commentTime;
        TextView comment;
        TextView userName;

        public CommentViewHolder(View v) {
            super(v);

            this.v = v;

            eventIcon = (BootstrapCircleThumbnail)v.findViewById(R.id.event_icon);
            eventName = (TextView) v.findViewById(R.id.event_name);
            commentTime = (TextView) v.findViewById(R.id.comment_time);
            comment = (TextView) v.findViewById(R.id.user_comment);
            userName = (TextView) v.findViewById(R.id.user_name);
        }
    }
}
