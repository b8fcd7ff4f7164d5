/*
 * Drives EventDetailActivity under Robolectric against the server that api and postForm talk to.
 * Each test signs up, logs in as CIRCLE, creates an event over the API with eventBy, then opens
 * the screen through open and checks what it renders. open returns only once the view pager has an
 * adapter, which the header and tab assertions rely on. fragment then looks up each tab fragment
 * by class, and the tests wait on that fragment's own list before asserting. following reads the
 * follow flag back from the server, so the star clicks are checked end to end.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;

public class EventDetailActivityTest extends AppTestBase {

    // ログイン中のサークルのイベントを、店の共通の項目に event の項目を足して作る
    int eventBy(String userToken, JSONObject event) throws Exception {
        // The caller's object is changed in place by put and gains the comment, opening hours and
        // four category levels; a caller key with the same name is overwritten. With name, lat and
        // lng added, the first test expects a time of ":  10:00 ~ 16:00" and a category of ":  店
        // 食べ物 焼き鳥".
        String json = new JSONObject().put("event", event.put("comment", "炭火で焼きます").put("open_time", "10:00")
                .put("close_time", "16:00").put("category1", "店").put("category2", "中庭")
                .put("category3", "食べ物").put("category4", "焼き鳥")).toString();
        // Sends the user token returned by signUp and the circle access token that loginCircle
        // left in prefs, falling back to an empty token, and returns the new event's id.
        return api("POST", "circles/events/", json, userToken, prefs.getString("ACCESS-TOKEN", "")).getInt("id");
    }

    /**
     * Returns the first attached support fragment of the given class, or null if none is attached
     * yet; callers dereference the result, so they rely on open having filled the pager.
     */
    static <T> T fragment(AppCompatActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    EventDetailActivity open(int eventId) {
        Intent intent = new Intent(app, EventDetailActivity.class).putExtra("event_id", eventId);
        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        waitUntil(() -> ((ViewPager) activity.findViewById(R.id.event_detail_view_pager)).getAdapter() != null);
        return activity;
    }

    static boolean call(Callable<Boolean> check) {
        try {
            return check.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the user token is sent, so the flag is the one recorded for that user.
     */
    boolean following(int id, String token) throws Exception {
        return api("GET", "events/" + id, null, token, null).getBoolean("following");
    }

    static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEventWithStarAndMap() throws Exception {
        String circleUser = signUp();
        loginCircle(CIRCLE);
        int id = eventBy(circleUser, new JSONObject().put("name", "焼き鳥屋").put("lat", "35.5").put("lng", "139.25"));
        // following is queried with this newest token, so the star clicks below are expected to be
        // recorded for this user.
        String visitor = signUp();

        EventDetailActivity activity = open(id);
        assertEquals("焼き鳥屋", text(activity, R.id.event_detail_title));
        // Detail rows carry a ":  " prefix; the time row joins open_time and close_time with " ~
        // ".
        assertEquals(":  10:00 ~ 16:00", text(activity, R.id.event_detail_time));
        assertEquals(":  中庭", text(activity, R.id.event_detail_place));
        assertEquals(":  店 食べ物 焼き鳥", text(activity, R.id.event_detail_category));
        // The toolbar shows the circle's name, not the event's.
        assertEquals("テストサークル", activity.toolbar.getTitle());

        View starOn = activity.findViewById(R.id.event_detail_star_on);
        View starOff = activity.findViewById(R.id.event_detail_star_off);
        // The other star must show at once, but the server may lag, so the follow state is polled
        // rather than read once.
        starOff.performClick();
        assertEquals(View.VISIBLE, starOn.getVisibility());
        waitUntil(() -> call(() -> following(id, visitor)));
        starOn.performClick();
        assertEquals(View.VISIBLE, starOff.getVisibility());
        waitUntil(() -> call(() -> !following(id, visitor)));

        // The map button starts MapShowActivity; building it from that intent must place a Marker
        // as the first overlay at the event's coordinates.
        activity.findViewById(R.id.event_detail_map).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        MapShowActivity mapShow = Robolectric.buildActivity(MapShowActivity.class, map).setup().get();
        MapView mapView = mapShow.findViewById(R.id.map_show_map);
        Marker marker = (Marker) mapView.getOverlays().get(0);
        assertEquals(35.5, marker.getPosition().getLatitude(), 1e-9);
        assertEquals(139.25, marker.getPosition().getLongitude(), 1e-9);
    }

    @Test
    public void tabsShowAllMenusLinkCommentsAndCoupon() throws Exception {
        String circleUser = signUp();
        loginCircle(CIRCLE);
        JSONArray menus = new JSONArray();
        // Four menus, all priced "120", so the checks on row 3 below also test that every row gets
        // rendered.
        for (String name : new String[]{"もも", "ねぎま", "つくね", "皮"}) {
            menus.put(new JSONObject().put("name", name).put("price", "120"));
        }
        int id = eventBy(circleUser, new JSONObject().put("name", "焼き鳥屋").put("link", "http://example.com/yakitori").put("menus", menus));
        postForm("circles/events/" + id + "/coupons", circleUser, prefs.getString("ACCESS-TOKEN", ""), null, "coupon[title]", "10円引き");
        postForm("circles/events/" + id + "/latest_info", circleUser, prefs.getString("ACCESS-TOKEN", ""), null, "info[content]", "焼き上がりました");
        // The comment comes from a freshly signed-up user with an empty access token, unlike the
        // coupon and news posts, which use the circle's tokens.
        postForm("events/" + id + "/comments", signUp(), "", null, "content", "おいしい");

        EventDetailActivity activity = open(id);
        ViewPager pager = activity.findViewById(R.id.event_detail_view_pager);
        // Four pages here against three in the last test, where the event has no link or menus.
        assertEquals(4, pager.getAdapter().getCount());

        EventDetailInformation information = fragment(activity, EventDetailInformation.class);
        waitUntil(() -> information.getView() != null && information.menu_list.getChildCount() == 4);
        ListView menuList = information.menu_list;
        // Row 3 is the last menu, and its price is shown with a 円 suffix: "120" becomes "120円".
        assertEquals("皮", ((TextView) menuList.getChildAt(3).findViewById(R.id.menu_name)).getText().toString());
        assertEquals("120円", ((TextView) menuList.getChildAt(3).findViewById(R.id.menu_price)).getText().toString());
        assertEquals("炭火で焼きます", ((TextView) information.getView().findViewById(R.id.event_detail_comment)).getText().toString());
        assertEquals("http://example.com/yakitori", ((TextView) information.getView().findViewById(R.id.event_detail_url)).getText().toString());

        TimelineText news = fragment(activity, TimelineText.class);
        // The news list can hold a footer entry, so the single item must also be a real post.
        waitUntil(() -> news.list.size() == 1 && !news.list.get(0).footer);
        assertEquals("焼き上がりました", news.list.get(0).content);

        EventDetailComment comments = fragment(activity, EventDetailComment.class);
        waitUntil(() -> comments.commentArray.size() == 1);
        assertEquals("おいしい", comments.commentArray.get(0).comment);

        EventDetailCoupon coupon = fragment(activity, EventDetailCoupon.class);
        waitUntil(() -> coupon.list.size() == 1);
        assertEquals("10円引き", coupon.list.get(0).title);
        // Lets a layout pass run so the picture height is measured; a coupon without a picture
        // must collapse to at most 1 pixel.
        idleFor(100);
        // 写真のないクーポンは空白を残さない
        assertTrue(coupon.getView().findViewById(R.id.event_detail_coupon_picture).getHeight() <= 1);
    }

    @Test
    public void eventWithoutPlaceLinkOrMenusHidesThem() throws Exception {
        String circleUser = signUp();
        loginCircle(CIRCLE);
        int id = eventBy(circleUser, new JSONObject().put("name", "焼き鳥屋"));

        EventDetailActivity activity = open(id);
        // Without coordinates the map button stays INVISIBLE and keeps its space, while the URL
        // and menu rows become GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.event_detail_map).getVisibility());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.event_detail_view_pager)).getAdapter().getCount());
        View information = fragment(activity, EventDetailInformation.class).getView();
        assertEquals(View.GONE, information.findViewById(R.id.event_detail_url).getVisibility());
        assertEquals(View.GONE, information.findViewById(R.id.event_detail_menu).getVisibility());
    }
}
