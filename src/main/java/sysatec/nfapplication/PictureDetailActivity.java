/*
 * Shows a zoomable picture taken from a LatestInfo or CouponInfo extra and loaded by Picasso.
 * Unless the launch sets is_event_detail, a detail button closes this screen and opens
 * EventDetailActivity for the picture's event. Back and the toolbar home button both close it with
 * finishAfterTransition.
 */
package sysatec.nfapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.squareup.picasso.Picasso;

import sysatec.nfapplication.adapters.CouponInfo;
import sysatec.nfapplication.adapters.LatestInfo;
import sysatec.nfapplication.customs.TouchImageView;

public class PictureDetailActivity extends AppCompatActivity {

    Activity activity = this;
    Toolbar toolbar;
    TouchImageView imageView;
    BootstrapButton detailButton;
    String imageUrl = "";
    int eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_detail);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        // LatestInfo is preferred when both extras are present. With neither, imageUrl keeps its
        // initial value and eventId stays 0.
        LatestInfo latestInfo = intent.getParcelableExtra("LatestInfo");
        CouponInfo couponInfo = intent.getParcelableExtra("CouponInfo");
        boolean isEventDetail = intent.getBooleanExtra("is_event_detail", false);

        if (latestInfo != null) {
            imageUrl = latestInfo.picture;
            eventId = latestInfo.eventId;
        } else if (couponInfo != null) {
            imageUrl = couponInfo.picture;
            eventId = couponInfo.eventId;
        }

        // setEnterTransition needs API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // このActivityへの遷移アニメーションを無効にする
            getWindow().setEnterTransition(null);
        }

        imageView = (TouchImageView)findViewById(R.id.picture);
        detailButton = (BootstrapButton)findViewById(R.id.timeline_detail_button);

        Picasso.with(activity).load(imageUrl).into(imageView);

        // When opened from an event detail, the button is hidden so the same event is not opened
        // again.
        if (isEventDetail) {
            detailButton.setVisibility(View.GONE);
        } else {
            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish only schedules this activity's close, so the startActivity call below
                    // still runs and opens the event.
                    imageView.setImageDrawable(null);
                    finish();

                    Intent intent = new Intent(activity, EventDetailActivity.class);
                    intent.putExtra("event_id", eventId);
                    startActivity(intent);
                }
            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Starts the closing transition, then still passes the key event on to super.
            finishAfterTransition();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finishAfterTransition();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
