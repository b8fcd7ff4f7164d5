/*
 * Shows the coupon whose id arrives in the fragment arguments. A single GET fills one CouponInfo
 * from the response and appends it to the list shared with CouponAdapter. The adapter draws each
 * item as a coupon cell or, when its footer flag is set, as a progress row. Optional fields stay
 * unset when absent, and binding then hides the price row or clears the picture.
 */
package sysatec.nfapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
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

import org.json.JSONException;
import org.json.JSONObject;

import sysatec.nfapplication.adapters.CouponInfo;
import sysatec.nfapplication.async_task.AsyncGetJson;

public class EventDetailCoupon extends Fragment {

    TextView couponTitle;

    RecyclerView couponList;
    View v;
    CouponAdapter adapter;
    /**
     * Shared by reference with the adapter. The fetch callback appends at most one coupon.
     */
    ArrayList<CouponInfo> list = new ArrayList<>();

    int couponId;
    String USER_TOKEN;
    String API_DOMAIN;
    String PREFERENCE_NAME;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_event_detail_coupon, null, false);

        API_DOMAIN = getString(R.string.api_domain);
        PREFERENCE_NAME = getString(R.string.preferenced_name);
        SharedPreferences data = v.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        USER_TOKEN = data.getString("USER-TOKEN", "");
        // Without a coupon_id argument this reads 0, so coupon 0 is requested.
        couponId = getArguments().getInt("coupon_id");

        couponList = (RecyclerView)v.findViewById(R.id.event_detail_coupon_list);

        adapter = new CouponAdapter(list);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        couponList.setLayoutManager(manager);
        couponList.setAdapter(adapter);

        AsyncGetJson task = new AsyncGetJson(USER_TOKEN){
            @Override
            protected void onPostExecute(JSONObject object) {
                try {
                    // A null response adds nothing, but the adapter is still notified, leaving the
                    // list empty.
                    if (object != null) {
                        CouponInfo info = new CouponInfo();
                        info.title = object.getString("title");
                        info.content = object.getString("content");
                        info.startTime = object.getString("start_time");
                        info.endTime = object.getString("end_time");
                        // picture, list_price and discounted_price are optional. Missing ones keep
                        // CouponInfo's defaults, which binding checks through picture != null and
                        // hasPrice.
                        if (object.has("picture")) info.picture = object.getString("picture");
                        if (object.has("list_price")) info.listPrice = object.getInt("list_price");
                        if (object.has("discounted_price")) info.discountedPrice = object.getInt("discounted_price");
                        list.add(info);
                    }
                    adapter.notifyDataSetChanged();
                    super.onPostExecute(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute("https://" + API_DOMAIN + "/api/v0/coupons/" + couponId);
        return v;
    }

    /**
     * Adapter over CouponInfo items: a footer item renders as a progress row and any other item as
     * a coupon cell.
     */
    class CouponAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        ArrayList<CouponInfo> infoList;
        ViewGroup parent;

        /**
         * View type codes returned by getItemViewType.
         */
        final int TYPE_PROG = 0;
        final int TYPE_ITEM = 1;

        public CouponAdapter(ArrayList<CouponInfo> infoList){
            this.infoList = infoList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View itemView;
            this.parent = parent;

            // Any view type other than these two codes yields null, but getItemViewType only
            // produces these two.
            if (viewType == TYPE_ITEM) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_event_detail_coupon_cell, parent, false);
                holder = new CouponViewHolder(itemView);
            } else if (viewType == TYPE_PROG){
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
                holder = new ProgViewHolder(itemView);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Exact class check, so progress rows get nothing bound.
            if (holder.getClass() == CouponViewHolder.class) {
                CouponInfo info;
                final CouponViewHolder viewHolder = ((CouponViewHolder)holder);
                info = infoList.get(position);

                viewHolder.couponTime.setText(info.getTime());
                viewHolder.couponTitle.setText(info.title);
                viewHolder.content.setText(info.content);

                // With a price, the discounted price is shown and the list price is struck
                // through. The strike flag is ORed into the existing paint flags so the other
                // flags survive.
                if (info.hasPrice()){
                    viewHolder.discountedPrice.setText(info.getDiscountedPrice());
                    TextPaint paint = viewHolder.listPrice.getPaint();
                    paint.setFlags(viewHolder.listPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    paint.setAntiAlias(true);
                    viewHolder.listPrice.setText(info.getListPrice());
                } else {
                    // Without a price, the whole price row is removed from the layout.
                    viewHolder.priceGroup.setVisibility(View.GONE);
                }

                if (info.picture != null) {
                    Context context = viewHolder.couponPicture.getContext();
                    Picasso.with(context).load(info.picture).into(viewHolder.couponPicture);
                } else {
                    // Clears any picture left over on a recycled cell.
                    viewHolder.couponPicture.setImageBitmap(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            return infoList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Footer items map to TYPE_PROG (0) and all others to TYPE_ITEM (1).
            return infoList.get(position).footer ? TYPE_PROG : TYPE_ITEM;
        }

        /**
         * Looks up the cell's child views once per inflated cell, so binding only sets their
         * content.
         */
        public class CouponViewHolder extends RecyclerView.ViewHolder{
            public View v;
            BootstrapCircleThumbnail eventPicture;
            ImageView couponPicture;
            TextView couponTitle;
            TextView couponTime;
            TextView listPrice;
            TextView discountedPrice;
            LinearLayout priceGroup;
            TextView content;

            public CouponViewHolder(View v) {
                super(v);
                this.v = v;
                priceGroup = (LinearLayout) v.findViewById(R.id.event_detail_coupon_price);
                listPrice = (TextView) v.findViewById(R.id.event_detail_coupon_list_price);
                discountedPrice = (TextView) v.findViewById(R.id.event_detail_coupon_discounted_price);
                couponTime = (TextView) v.findViewById(R.id.event_detail_coupon_time);
                couponTitle = (TextView) v.findViewById(R.id.event_detail_coupon_title);
                couponPicture = (ImageView)v.findViewById(R.id.event_detail_coupon_picture);
                content = (TextView) v.findViewById(R.id.event_detail_coupon_content);
            }
        }

        /**
         * Holds the progress row used for footer items.
         */
        public class ProgViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            public ProgViewHolder(View v) {
                super(v);
                progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
            }
        }
    }
}
