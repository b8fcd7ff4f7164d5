/*
 * Lets the user pick one point on a map. Each confirmed single tap moves one reusable marker there
 * and shows the decide button. Decide returns the marker's latitude and longitude as double extras
 * "lat" and "lng" with RESULT_OK; leaving with the up arrow finishes without setting a result. The
 * map opens at the same center and zoom as the map tab.
 */
package sysatec.nfapplication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

/* イベントの位置を指定する画面
 * 地図をタップした位置にマーカーを置き、決定でlat, lngを返す
 */
public class MapSelecetActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView decideButton;
    MapView mapView;
    Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView inflates the MapView, so its tile requests carry the package
        // name.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_map_selecet);

        toolbar = (Toolbar) findViewById(R.id.map_selecet_toolbar);
        toolbar.setTitle("位置を指定");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mapView = (MapView) findViewById(R.id.map_selecet_map);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(Map.DEFAULT_ZOOM);
        mapView.getController().setCenter(Map.DEFAULT_CENTER);

        // One marker is reused for every tap; it joins the overlays only on the first tap.
        marker = new Marker(mapView);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        // With no info window, tapping the marker opens no bubble.
        marker.setInfoWindow(null);

        // The events overlay hands taps on the map to the receiver as geographic points.
        mapView.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                marker.setPosition(p);
                // contains check keeps later taps from adding the same marker twice.
                if(!mapView.getOverlays().contains(marker)) {
                    mapView.getOverlays().add(marker);
                }
                mapView.invalidate();
                // decideButton is assigned after this listener is created; it is only read when a
                // tap arrives, after onCreate has finished.
                decideButton.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        }));

        decideButton = (TextView) findViewById(R.id.map_selecet_button);
        decideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Read from the marker, so the result is the last tapped point.
                intent.putExtra("lat", marker.getPosition().getLatitude());
                intent.putExtra("lng", marker.getPosition().getLongitude());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
