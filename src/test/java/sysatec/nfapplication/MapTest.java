/*
 * Exercises the osmdroid maps: event markers and tag search on the Map tab, MapShowActivity opened
 * from an event's detail, and MapSelecetActivity, which EventEdit uses to pick a location.
 * openMapTab fills the main and map fields and returns only after the map's searchTask has
 * finished, so the markers reflect the server's data. tap draws the map before sending a down/up
 * pair, because marker hits depend on drawn positions. Coordinates are compared through assertAt
 * with a tolerance of 1e-4.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;

public class MapTest extends AppTestBase {

    MainActivity main;
    Map map;

    void openMapTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.footer_item2).performClick();
        // Lets the fragment swap finish before fragment_container is read.
        idleFor(100);
        map = (Map) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitUntil(() -> map.searchTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    static List<Marker> markers(MapView mapView) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Marker) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    // 地図を描いてから、画面上の点を指でタップする(マーカーは描いた位置で当たりを判定する)
    static void tap(MapView mapView, int x, int y) {
        // Draws onto a bitmap the size of the map view; createBitmap rejects zero sizes, so the
        // view must already be laid out.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(1000);
    }

    static void assertAt(double lat, double lng, IGeoPoint point) {
        assertEquals(lat, point.getLatitude(), 1e-4);
        assertEquals(lng, point.getLongitude(), 1e-4);
    }

    @Test
    public void mapTabShowsPlacedEventsAndBubbleOpensEvent() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        int placed = createEvent("焼き鳥屋", "店", "焼き鳥", "35.0", "135.5");
        // The second event comes from PENDING and has no coordinates; it must not produce a
        // marker.
        loginCircle(PENDING);
        createEvent("ライブ", "イベント", "ライブ", "", "");
        openMapTab();

        List<Marker> markers = markers(map.mapView);
        assertEquals(1, markers.size());
        Marker marker = markers.get(0);
        assertEquals("焼き鳥屋", marker.getTitle());
        assertAt(35.0, 135.5, marker.getPosition());

        Point at = map.mapView.getProjection().toPixels(marker.getPosition(), null);
        // Taps 10 pixels above the pixel of the marker's position; the hit must open that marker's
        // info window.
        tap(map.mapView, at.x, at.y - 10);
        assertTrue(marker.isInfoWindowShown());
        // Clicking the bubble starts EventDetailActivity with the marker's event id.
        marker.getInfoWindow().getView().performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(placed, detail.getIntExtra("event_id", 0));
    }

    @Test
    public void tagSearchNarrowsMarkers() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        createEvent("焼き鳥屋", "店", "焼き鳥 屋台", "35.0", "135.5");
        loginCircle(PENDING);
        createEvent("ライブ", "イベント", "ライブ", "35.1", "135.6");
        openMapTab();
        assertEquals(2, markers(map.mapView).size());

        // The search action opens mSearchView and hides the toolbar; child 0 of the search view is
        // its text field.
        main.toolbar.getMenu().performIdentifierAction(R.id.menu_search, 0);
        assertTrue(map.mSearchView.isOpen());
        assertEquals(View.GONE, main.toolbar.getVisibility());
        EditText field = (EditText) map.mSearchView.getChildAt(0);
        // The tags are typed in the reverse of the event's order, yet they still match 焼き鳥屋 and
        // drop ライブ; submitting closes the search and shows the toolbar again.
        field.setText("屋台 焼き鳥");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> map.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, markers(map.mapView).size());
        assertEquals("焼き鳥屋", markers(map.mapView).get(0).getTitle());
        assertFalse(map.mSearchView.isOpen());
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
    }

    @Test
    public void eventDetailMapButtonShowsEventPlace() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        int id = createEvent("焼き鳥屋", "店", "", "35.0", "135.5");
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra("event_id", id)).setup().get();
        TextView title = (TextView) detail.findViewById(R.id.event_detail_title);
        waitUntil(() -> title.getText().toString().equals("焼き鳥屋"));

        detail.findViewById(R.id.event_detail_map).performClick();
        MapShowActivity show = Robolectric.buildActivity(MapShowActivity.class, shadowOf(detail).getNextStartedActivity())
                .setup().get();
        // The map is centred on the event, with a marker at its location.
        assertAt(35.0, 135.5, show.mapView.getMapCenter());
        assertAt(35.0, 135.5, markers(show.mapView).get(0).getPosition());

        // The home button finishes the map screen.
        shadowOf(show).clickMenuItem(android.R.id.home);
        assertTrue(show.isFinishing());
    }

    @Test
    public void pointPickedOnMapBecomesEventLocation() throws Exception {
        String token = signUp();
        loginCircle(CIRCLE);
        int id = createEvent("ライブ", "イベント", "", "", "");
        EventEdit edit = Robolectric.buildActivity(EventEdit.class).setup().get();
        EditText name = (EditText) edit.findViewById(R.id.event_name);
        waitUntil(() -> name.getText().toString().equals("ライブ"));

        edit.findViewById(R.id.edit_location_button).performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        MapSelecetActivity select = Robolectric.buildActivity(MapSelecetActivity.class, request).setup().get();
        View decide = select.findViewById(R.id.map_selecet_button);
        // The decide button stays hidden until a point is tapped.
        assertEquals(View.GONE, decide.getVisibility());
        // The target is one third across and down the map, converted to a point before tapping so
        // the marker can be compared with it.
        int x = select.mapView.getWidth() / 3, y = select.mapView.getHeight() / 3;
        IGeoPoint picked = select.mapView.getProjection().fromPixels(x, y);
        tap(select.mapView, x, y);
        assertAt(picked.getLatitude(), picked.getLongitude(), markers(select.mapView).get(0).getPosition());
        decide.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        edit.findViewById(R.id.event_edit_save).performClick();
        waitUntil(edit::isFinishing);
        // The saved location is read back through the public event endpoint and must match the
        // tapped point within 1e-6.
        JSONObject geo = api("GET", "events/" + id, null, token, null).getJSONObject("geo_location");
        assertEquals(picked.getLatitude(), geo.getDouble("lat"), 1e-6);
        assertEquals(picked.getLongitude(), geo.getDouble("lng"), 1e-6);
    }
}
