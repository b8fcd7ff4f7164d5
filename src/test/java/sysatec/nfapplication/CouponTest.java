/*
 * Tests the coupon tab. It lists coupons from the server with their event details and pictures,
 * opens the event or the full picture, reorders, and limits the list to favourites with paging. It
 * also checks the list stays correct when refreshes overlap, cells are reused or the server goes
 * away. eventWithCoupon logs in as the circle it is given, so two calls with two circles give
 * events owned by different circles. userToken must be set by signUp first.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import sysatec.nfapplication.adapters.CouponInfo;

public class CouponTest extends AppTestBase {

    String userToken;

    // ログイン中のサークルがイベントとクーポンを作る
    int eventWithCoupon(String circle, String name, boolean picture) throws Exception {
        // Each call replaces the stored access token, so the event and coupon belong to this
        // circle.
        String accessToken = loginCircle(circle);
        int id = createEvent(name, "店", "肉", "", "");
        postForm("circles/events/" + id + "/coupons", userToken, accessToken, picture ? "coupon[picture]" : null,
                "coupon[title]", name + "券", "coupon[list_price]", "500", "coupon[discounted_price]", "300",
                "coupon[start_time]", "10:00", "coupon[end_time]", "11:00");
        return id;
    }

    Coupon openCoupons() {
        // main_page 3 opens the main screen on the coupon tab. The fragment is then taken from the
        // container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("main_page", 3)).setup().get();
        return (Coupon) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static List<String> waitTitles(Coupon coupon, int size) {
        // Waits until the latest load has finished and the list holds exactly size items, so a
        // finished earlier load with a different count doesn't end the wait.
        waitUntil(() -> coupon.task.getStatus() == AsyncTask.Status.FINISHED && coupon.list.size() == size);
        List<String> titles = new ArrayList<>();
        for (CouponInfo info : coupon.list) {
            titles.add(info.title);
        }
        return titles;
    }

    static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void couponTabListsCouponsRefreshesAndOpensEventOrPicture() throws Exception {
        userToken = signUp();
        int eventId = eventWithCoupon(CIRCLE, "焼き鳥屋", true);
        Coupon coupon = openCoupons();
        waitTitles(coupon, 1);
        idleFor(100);

        // The first row laid out in the RecyclerView.
        View cell = coupon.couponList.getChildAt(0);
        assertEquals("焼き鳥屋券", text(cell, R.id.coupon_title));
        assertEquals("焼き鳥屋", text(cell, R.id.event_name));
        // Start and end times are joined with " - ", and each price ends with 円.
        assertEquals("10:00 - 11:00", text(cell, R.id.coupon_time));
        assertEquals("500円", text(cell, R.id.coupon_list_price));
        assertEquals("300円", text(cell, R.id.coupon_discounted_price));
        // 写真は画面幅 x 0.7 で読み込まれ、その高さで表示される
        ImageView cellPicture = cell.findViewById(R.id.picture);
        waitUntil(() -> {
            idleFor(250); // Picasso はまとめて 200ms 後に画像を渡す
            return cellPicture.getDrawable() != null;
        });
        idleFor(100);
        int width = coupon.getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // For example, a display 320 px wide gives a picture 224 px tall.
        assertEquals((int) (width * 0.7), cellPicture.getHeight());

        cellPicture.performClick();
        Intent picture = shadowOf(coupon.getActivity()).getNextStartedActivity();
        assertEquals(PictureDetailActivity.class.getName(), picture.getComponent().getClassName());
        PictureDetailActivity detail = Robolectric.buildActivity(PictureDetailActivity.class, picture).setup().get();
        // This is the path the stub server gives its first upload.
        assertEquals("https://localhost:3000/uploads/1.jpg", detail.imageUrl);
        detail.detailButton.performClick();
        // The detail screen's button opens the event that the picture belongs to.
        assertEquals(eventId, shadowOf(detail).getNextStartedActivity().getIntExtra("event_id", 0));

        cell.performClick();
        Intent event = shadowOf(coupon.getActivity()).getNextStartedActivity();
        assertEquals(eventId, event.getIntExtra("event_id", 0));
        // Tapping the row opens the coupon's event and passes first_page 3.
        assertEquals(3, event.getIntExtra("first_page", 0));

        eventWithCoupon(PENDING, "たこ焼き屋", false);
        coupon.onRefresh();
        // After the refresh, the newest coupon comes first.
        assertEquals(List.of("たこ焼き屋券", "焼き鳥屋券"), waitTitles(coupon, 2));
    }

    @Test
    public void ordersByCommentsOrFavouritesAndShowsFavouritesOnly() throws Exception {
        userToken = signUp();
        int older = eventWithCoupon(PENDING, "古い店", false);
        int newer = eventWithCoupon(CIRCLE, "新しい店", false);
        // The older store gets a comment and the newer one a favourite, so the two orderings put
        // different stores first.
        postForm("events/" + older + "/comments", userToken, "", null, "content", "おいしい");
        postForm("favorites", userToken, "", null, "event_id", String.valueOf(newer));
        Coupon coupon = openCoupons();
        assertEquals(List.of("新しい店券", "古い店券"), waitTitles(coupon, 2));
        idleFor(100);
        // 写真のないクーポンは価格の下で終わる
        assertTrue(coupon.couponList.getChildAt(0).findViewById(R.id.picture).getHeight() <= 1);

        // Item 1 puts the commented older store first, and item 2 puts the favourited newer store
        // first.
        order(coupon, 1);
        assertEquals(List.of("古い店券", "新しい店券"), waitTitles(coupon, 2));
        order(coupon, 2);
        assertEquals(List.of("新しい店券", "古い店券"), waitTitles(coupon, 2));

        View likeOnly = coupon.getView().findViewById(R.id.coupon_like_only);
        // Switches to favourites only, which leaves just the favourited newer store.
        likeOnly.performClick();
        assertEquals(List.of("新しい店券"), waitTitles(coupon, 1));
        waitUntil(() -> coupon.pager == 3);
        likeOnly.performClick();
        assertEquals(2, waitTitles(coupon, 2).size());
        // 前の一覧を読み切った後でも、新しい一覧は末尾で次のページを読みにいく
        likeOnly.performClick();
        assertEquals(List.of("新しい店券"), waitTitles(coupon, 1));
        waitUntil(() -> coupon.pager == 3);
    }

    // 並び替えのダイアログで which 番目を選ぶ
    static void order(Coupon coupon, int which) {
        coupon.getView().findViewById(R.id.coupon_order).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the row at position which in the dialog's list, as a user choosing that order
        // would.
        dialog.getListView().performItemClick(null, which, which);
    }

    @Test
    public void refreshWhileLoadingListsEachCouponOnceAndFailedLoadsEndTheirSpinners() throws Exception {
        userToken = signUp();
        eventWithCoupon(CIRCLE, "焼き鳥屋", true);
        eventWithCoupon(PENDING, "たこ焼き屋", false);
        // Both the first load and the refresh queue up before either runs, yet the list must still
        // end with each coupon only once.
        List<Runnable> held = holdTasks();
        Coupon coupon = openCoupons();
        coupon.onRefresh();
        runHeld(held);
        assertEquals(List.of("たこ焼き屋券", "焼き鳥屋券"), waitTitles(coupon, 2));

        // 写真を読み込み中のセルを写真のないクーポンに使い回しても、前の写真は後から入らない
        Picasso.with(app).invalidate(coupon.list.get(1).picture);
        RecyclerView.ViewHolder reused = coupon.adapter.onCreateViewHolder(coupon.couponList, 1);
        RecyclerView.ViewHolder other = coupon.adapter.onCreateViewHolder(coupon.couponList, 1);
        // reused starts loading the picture for position 1 and is at once rebound to position 0,
        // which has no picture.
        coupon.adapter.onBindViewHolder(reused, 1);
        coupon.adapter.onBindViewHolder(reused, 0);
        // other loads the same picture. Once it arrives, the earlier load started for reused has
        // had time to deliver too.
        coupon.adapter.onBindViewHolder(other, 1);
        ImageView otherPicture = other.itemView.findViewById(R.id.picture);
        waitUntil(() -> {
            idleFor(250);
            return otherPicture.getDrawable() != null;
        });
        // reused still has a drawable with no bitmap, so the late picture never reached it.
        assertNull(((BitmapDrawable) ((ImageView) reused.itemView.findViewById(R.id.picture)).getDrawable()).getBitmap());

        server.stop();
        // Refreshing is turned on by hand, as a pull gesture would do, and the failed load must
        // turn it off again.
        coupon.swipeRefreshLayout.setRefreshing(true);
        coupon.onRefresh();
        waitUntil(() -> !coupon.swipeRefreshLayout.isRefreshing());
        coupon.getView().findViewById(R.id.coupon_like_only).performClick();
        waitUntil(() -> coupon.task.getStatus() == AsyncTask.Status.FINISHED);
        // The favourites-only load against the stopped server finishes with an empty list.
        assertTrue(coupon.list.isEmpty());
    }
}
