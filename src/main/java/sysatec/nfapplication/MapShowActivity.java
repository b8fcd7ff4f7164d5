/*
 * Shows one location on a map. It reads the "lat" and "lng" double extras, centers the map there
 * at the map tab's event zoom, and places a marker with no info window. Missing extras default to
 * 0 and 0.
 */
package sysatec.nfapplication;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/* イベントの位置を地図に表示する画面
 */
public class MapShowActivity extends AppCompatActivity {

    Toolbar toolbar;
    MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView inflates the MapView, as in the other map screens.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_map_show);

        toolbar = (Toolbar) findViewById(R.id.map_show_toolbar);
        toolbar.setTitle("地図");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        GeoPoint position = new GeoPoint(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));

        mapView = (MapView) findViewById(R.id.map_show_map);
        mapView.setMultiTouchControls(true);
        mapView.getController().setZoom(Map.EVENT_ZOOM);
        mapView.getController().setCenter(position);

        Marker marker = new Marker(mapView);
        marker.setPosition(position);
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        // With no info window, tapping the marker shows nothing.
        marker.setInfoWindow(null);
        mapView.getOverlays().add(marker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded to osmdroid's MapView so it resumes and pauses with the activity.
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
