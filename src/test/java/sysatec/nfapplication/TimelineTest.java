/*
 * Robolectric tests of the timeline tab, page 0 of MainActivity, with its text and picture lists,
 * the picture detail screen and BitmapUtils.triming. postNews sets up a visitor, a circle event
 * and its news posts through the API, openTimeline digs the wanted child fragment out of the
 * Timeline fragment, and waitLoaded polls a fragment's list until it holds the expected size and
 * ends in a real post. The paging tests expect pages of 20 posts, newest first.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import sysatec.nfapplication.adapters.LatestInfo;
import sysatec.nfapplication.images.BitmapUtils;

public class TimelineTest extends AppTestBase {

    /**
     * Id of the event made by the latest postNews call, used to check intents and to post more
     * news.
     */
    int eventId;

    // サークルがイベントを作って最新情報を投稿し、見る人の設定に戻す
    void postNews(int count, boolean pictures, boolean visitor) throws Exception {
        String userToken = signUp(), accessToken = loginCircle(CIRCLE);
        eventId = createEvent("焼き鳥屋", "店", "肉", "", "");
        for (int i = 0; i < count; i++) {
            // When pictures is false only the last, newest post gets an upload, so the top item
            // always has a picture to click. Example: postNews(2, false, true) posts お知らせ0 with no
            // picture and お知らせ1 with one.
            postForm("circles/events/" + eventId + "/latest_info", userToken, accessToken,
                    pictures || i == count - 1 ? "info[picture]" : null, "info[content]", "お知らせ" + i);
        }
        if (visitor) {
            prefs.edit().remove("ACCESS-TOKEN").remove("EVENT_ID").commit();
        }
    }

    <T extends Fragment> T openTimeline(Class<T> page) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("main_page", 0)).setup().get();
        // A short idle lets Timeline add its child fragments before they are searched; each call
        // builds a fresh MainActivity.
        idleFor(100);
        Timeline timeline = (Timeline) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment f : timeline.getChildFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return page.cast(f);
            }
        }
        throw new AssertionError(page + " not shown");
    }

    static void waitLoaded(List<LatestInfo> list, int size) {
        // size must be at least 1, since the last entry is read; its footer flag must be off so a
        // still-loading page does not count.
        waitUntil(() -> list.size() == size && !list.get(size - 1).footer);
    }

    @Test
    public void newsListShowsPostsAndOpensEventOrPicture() throws Exception {
        postNews(2, false, true);
        // The visitor likes the event, so the newest post must show the like marker.
        postForm("favorites", prefs.getString("USER-TOKEN", ""), "", null, "event_id", String.valueOf(eventId));
        TimelineText text = openTimeline(TimelineText.class);
        waitLoaded(text.list, 2);
        idleFor(100);

        View newest = text.recyclerView.getChildAt(0);
        assertEquals(View.VISIBLE, newest.findViewById(R.id.timeline_event_like).getVisibility());
        assertEquals("お知らせ1", ((TextView) newest.findViewById(R.id.timeline_content)).getText().toString());
        assertEquals("焼き鳥屋", ((TextView) newest.findViewById(R.id.timeline_circle_name)).getText().toString());
        newest.findViewById(R.id.picture).performClick();
        Intent picture = shadowOf(text.getActivity()).getNextStartedActivity();
        assertEquals(PictureDetailActivity.class.getName(), picture.getComponent().getClassName());
        // The LatestInfo extra carries the post's picture URL.
        assertEquals("https://localhost:3000/uploads/1.jpg",
                ((LatestInfo) picture.getParcelableExtra("LatestInfo")).picture);

        // A click on the row itself, not its picture, opens the detail of the post's event.
        text.recyclerView.getChildAt(1).performClick();
        Intent event = shadowOf(text.getActivity()).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(eventId, event.getIntExtra("event_id", 0));
    }

    @Test
    public void newsListLoadsNextPageAtItsEndAndRefreshesFromTheTop() throws Exception {
        postNews(21, false, true);
        TimelineText text = openTimeline(TimelineText.class);
        waitLoaded(text.list, 20);
        // Showing position 19 reaches the end of the first page and loads the 21st item, the
        // oldest post お知らせ0.
        text.recyclerView.scrollToPosition(19);
        waitLoaded(text.list, 21);
        assertEquals("お知らせ0", text.list.get(20).content);

        postForm("circles/events/" + eventId + "/latest_info", prefs.getString("USER-TOKEN", ""), loginCircle(CIRCLE), null, "info[content]", "新着");
        // A refresh reloads from the first page: the list drops back to 20 entries and the new
        // post heads it.
        text.onRefresh();
        waitLoaded(text.list, 20);
        assertEquals("新着", text.list.get(0).content);
    }

    @Test
    public void refreshWhileTheFirstPagesLoadShowsEachPostOnce() throws Exception {
        postNews(2, true, true);
        // Both fragments' first loads are held, and each fragment is refreshed before they run;
        // after release every post must appear once, so text has 2 entries, newest first, and the
        // grid has 2 pictures.
        List<Runnable> held = holdTasks();
        TimelineText text = openTimeline(TimelineText.class);
        TimelinePicture grid = openTimeline(TimelinePicture.class);
        text.onRefresh();
        grid.onRefresh();
        runHeld(held);
        waitLoaded(text.list, 2);
        waitLoaded(grid.list, 2);
        idleFor(100);
        assertEquals("お知らせ1", text.list.get(0).content);
        assertEquals(2, grid.list.size());
    }

    @Test
    public void newsPictureCropFitsInsideAPictureNarrowerThanTheCrop() {
        // Example: a 30 by 60 bitmap and a 40 by 28 crop; the bitmap is narrower than the crop, so
        // the crop is scaled by 30/40 to 30 by 21.
        Bitmap cropped = BitmapUtils.triming(Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888), 40, 28);
        assertEquals(30, cropped.getWidth());
        assertEquals(21, cropped.getHeight());
    }

    @Test
    public void circleWithEventGetsEditMenuThatOpensNewsEditor() throws Exception {
        signUp();
        MainActivity visitor = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("main_page", 0)).setup().get();
        idleFor(300);
        // A visitor's toolbar has no edit item; a circle with an event gets one, and it opens the
        // news editor.
        assertNull(visitor.toolbar.getMenu().findItem(R.id.menu_edit));

        loginCircle(CIRCLE);
        createEvent("焼き鳥屋", "店", "肉", "", "");
        MainActivity circle = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("main_page", 0)).setup().get();
        idleFor(300);
        circle.toolbar.getMenu().performIdentifierAction(R.id.menu_edit, 0);
        assertEquals(LatestInfoEditActivity.class.getName(),
                shadowOf(circle).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pictureGridShowsOnlyPicturesPageByPage() throws Exception {
        // visitor false keeps the circle's ACCESS-TOKEN for the extra text-only post below, which
        // the grid must skip.
        postNews(21, true, false);
        postForm("circles/events/" + eventId + "/latest_info", prefs.getString("USER-TOKEN", ""), prefs.getString("ACCESS-TOKEN", ""), null, "info[content]", "文字だけ");
        TimelinePicture grid = openTimeline(TimelinePicture.class);
        waitLoaded(grid.list, 20);
        RecyclerView rv = (RecyclerView) grid.getView().findViewById(R.id.timeline_recyclerView);
        rv.scrollToPosition(19);
        waitLoaded(grid.list, 21);
        // Every one of the 21 posts has a picture, so the newest, 21.jpg, heads the grid.
        assertEquals("https://localhost:3000/uploads/21.jpg", grid.list.get(0).picture);

        rv.scrollToPosition(0);
        idleFor(100);
        rv.getChildAt(0).findViewById(R.id.picture).performClick();
        Intent picture = shadowOf(grid.getActivity()).getNextStartedActivity();
        assertEquals(PictureDetailActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(eventId, ((LatestInfo) picture.getParcelableExtra("LatestInfo")).eventId);
    }

    @Test
    public void pictureDetailZoomsAndLeadsToTheEvent() throws Exception {
        postNews(1, true, true);
        LatestInfo info = new LatestInfo();
        info.picture = "https://localhost:3000/uploads/1.jpg";
        info.eventId = eventId;
        PictureDetailActivity detail = Robolectric.buildActivity(PictureDetailActivity.class,
                new Intent(app, PictureDetailActivity.class).putExtra("LatestInfo", info).putExtra("is_event_detail", false)).setup().get();
        // Picassoはまとめて200ms後に画像を渡すので時計も進める
        waitUntil(() -> {
            idleFor(100);
            return detail.imageView.getDrawable() != null;
        });

        idleFor(100);
        // Index 0 of the 3 by 3 image matrix is the x scale; spreading two fingers from 200 to 400
        // pixels must raise it by more than 30%.
        float[] before = new float[9], after = new float[9];
        detail.imageView.getImageMatrix().getValues(before);
        pinch(detail.imageView, 200, 400);
        detail.imageView.getImageMatrix().getValues(after);
        assertTrue(after[0] > before[0] * 1.3f);

        // The detail button finishes this screen and opens the event the picture belongs to.
        detail.detailButton.performClick();
        assertTrue(detail.isFinishing());
        Intent event = shadowOf(detail).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(eventId, event.getIntExtra("event_id", 0));
    }

    @Test
    public void pictureDetailInsideAnEventHasNoEventButton() {
        LatestInfo info = new LatestInfo();
        PictureDetailActivity detail = Robolectric.buildActivity(PictureDetailActivity.class,
                new Intent(app, PictureDetailActivity.class).putExtra("LatestInfo", info).putExtra("is_event_detail", true)).setup().get();
        // Opened from inside an event detail, the screen hides the button that would lead to the
        // event.
        assertEquals(View.GONE, detail.detailButton.getVisibility());
    }

    // 二本指で from から to まで指の間を広げる
    static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // The first finger goes down alone at the left end of the starting span; step 0 adds
        // pointer 1 and steps 1 to 5 move both fingers apart evenly.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from / 2, cy, 0));
        for (int step = 0; step <= 5; step++) {
            // Example: from 200 to 400 gives spans of 200, 240, 280, 320, 360 and 400 pixels.
            float d = from + (to - from) * step / 5;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = cx - d / 2;
            coords[1].x = cx + d / 2;
            coords[0].y = coords[1].y = cy;
            // ACTION_POINTER_DOWN carries the index of the new pointer shifted by
            // ACTION_POINTER_INDEX_SHIFT, here index 1.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Events share the down time t and come 20 ms apart; the pointer ids 0 and 1 let the
            // gesture detector track both fingers.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
