/*
 * Binds a list of CouponInfo entries into a RecyclerView: entries flagged footer become
 * progress-bar rows and all others become coupon cells. Each coupon cell shows the event name,
 * event icon and time range, the coupon title, an optional price pair with the list price struck
 * through, and an optional picture sized to the screen width. Tapping the picture opens
 * PictureDetailActivity with the whole CouponInfo as a Parcelable extra and a shared-element
 * transition. Tapping elsewhere on the cell opens the event detail screen. The activity supplies
 * resources, the display size and the context for starting screens.
 */
package sysatec.nfapplication.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import sysatec.nfapplication.EventDetailActivity;
import sysatec.nfapplication.PictureDetailActivity;
import sysatec.nfapplication.R;

public class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes shared by getItemViewType and onCreateViewHolder; footer entries map to
     * TYPE_PROG.
     */
    final int TYPE_PROG = 0;
    final int TYPE_ITEM = 1;

    Activity activity;
    ArrayList<CouponInfo> infoList;

    ViewGroup parent;

    public CouponAdapter(Activity act, ArrayList<CouponInfo> list) {
        activity = act;

        infoList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent;

        // vh would stay null for an unknown code, but getItemViewType only produces TYPE_ITEM or
        // TYPE_PROG.
        RecyclerView.ViewHolder vh = null;

        if (viewType == TYPE_ITEM) {
            // create a new view
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cell_coupon, parent, false);
            vh = new CouponViewHolder(v);
        } else if (viewType == TYPE_PROG) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.progress_bar, parent, false);
            vh = new ProgViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows are ProgViewHolder instances and need no binding, so only coupon cells go
        // past this check.
        if (holder.getClass() == CouponViewHolder.class) {
            final CouponViewHolder vh = (CouponViewHolder) holder;
            final CouponInfo info = infoList.get(position);

            vh.eventName.setText(info.eventName);
            vh.couponTime.setText(info.getTime());
            vh.couponTitle.setText(info.title);

            // hasPrice is false when either price still holds its Integer.MAX_VALUE default, and
            // then the whole group is hidden. For example, listPrice 1000 and discountedPrice 800
            // show "1000円" struck through next to "800円".
            if (info.hasPrice()) {
                vh.couponPriceGroup.setVisibility(View.VISIBLE);
                vh.couponListPrice.setText(info.getListPrice());
                //取り消し線
                TextPaint paint = vh.couponListPrice.getPaint();
                // The strike flag is ORed onto the view's current paint flags, so the flags
                // already set stay in place.
                paint.setFlags(vh.couponListPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                paint.setAntiAlias(true);

                vh.couponDiscountedPrice.setText(info.getDiscountedPrice());
            } else {
                vh.couponPriceGroup.setVisibility(View.GONE);
            }

            // When there is no event picture, the pending load is cancelled first, so a late image
            // for the coupon this cell showed before cannot replace the default icon.
            if (info.eventPicture != null) {
                Context c = vh.eventPicture.getContext();
                Picasso.with(c)
                        .load(info.eventPicture)
                        .error(R.mipmap.ic_launcher_round)
                        .into(vh.eventPicture);
            } else {
                Picasso.with(vh.eventPicture.getContext()).cancelRequest(vh.eventPicture);
                vh.eventPicture.setImageDrawable(
                        ResourcesCompat.getDrawable(activity.getResources(), R.mipmap.ic_launcher_round, null)
                );
            }

            if (info.picture != null) {
                Context c = vh.couponPicture.getContext();

                // The screen width is read on each bind, and the picture is resized to width by
                // width × 0.7, then center-cropped. For example, a 1080 px wide screen gives 1080
                // × 756.
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;

                Picasso.with(c)
                        .load(info.picture)
                        .resize(width, (int) (width * 0.7))
                        .centerCrop()
                        .into(vh.couponPicture);
            } else {
                // Clears a recycled image, and its pending load, when this coupon has none.
                Picasso.with(vh.couponPicture.getContext()).cancelRequest(vh.couponPicture);
                vh.couponPicture.setImageBitmap(null);
            }

            // The shared element is the tapped picture, keyed by the trans_name string, so the
            // detail screen can animate from this thumbnail.
            vh.couponPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            vh.couponPicture, // Shared element
                            activity.getString(R.string.trans_name) // The string key which is used to identify the shared element
                    );

                    Intent intent = new Intent(activity, PictureDetailActivity.class);
                    // The CouponInfo travels through writeToParcel, so the receiving screen gets
                    // an instance rebuilt by CouponInfo.CREATOR.
                    intent.putExtra("CouponInfo", info);
                    activity.startActivity(intent, options.toBundle());
                }
            });

            // A tap on the picture is handled by the picture's own listener; taps anywhere else on
            // the cell reach this one.
            vh.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, EventDetailActivity.class);
                    intent.putExtra("event_id", info.eventId);
                    // first_page 3 opens the event detail screen on its coupon tab.
                    intent.putExtra("first_page", 3);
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
    public int getItemViewType(int position) {
        // A footer entry yields TYPE_PROG, so onCreateViewHolder inflates the spinner layout for
        // it.
        return infoList.get(position).footer ?
                TYPE_PROG :
                TYPE_ITEM;
    }

    /**
     * Holds the loading row at the end of the list; its progressBar is looked up but never changed
     * here.
     */
    public class ProgViewHolder extends RecyclerView.ViewHolder{
        public ProgressBar progressBar;

        public ProgViewHolder(View v){
            super(v);

            progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Looks up every cell view by id once; v is the whole cell, and couponPriceGroup wraps both
     * price texts so one visibility call shows or hides them together.
     */
    public class CouponViewHolder extends RecyclerView.ViewHolder {
        public View v;

        BootstrapCircleThumbnail eventPicture;
        TextView eventName;
        TextView couponTime;
        TextView couponTitle;
        LinearLayout couponPriceGroup;
        TextView couponListPrice;
        TextView couponDiscountedPrice;
        ImageView couponPicture;

        public CouponViewHolder(View v) {
            super(v);

            this.v = v;

            eventPicture = (BootstrapCircleThumbnail)v.findViewById(R.id.event_picture);
            eventName = (TextView) v.findViewById(R.id.event_name);
            couponTime = (TextView) v.findViewById(R.id.coupon_time);
            couponTitle = (TextView) v.findViewById(R.id.coupon_title);
            couponPriceGroup = (LinearLayout) v.findViewById(R.id.coupon_price_group);
            couponListPrice = (TextView) v.findViewById(R.id.coupon_list_price);
            couponDiscountedPrice = (TextView) v.findViewById(R.id.coupon_discounted_price);
            couponPicture = (ImageView) v.findViewById(R.id.picture);
        }
    }
}
