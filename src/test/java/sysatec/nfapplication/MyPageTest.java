/*
 * Robolectric tests of the my-page tab of MainActivity and of the screens it opens. Each test
 * signs up a visitor, optionally logs in a circle and posts data through the API, then builds
 * MainActivity with "main_page" 4. Checks read the visible texts of the RecyclerView rows and the
 * intents their clicks start. The helpers build on one another: list lays a RecyclerView out at a
 * fixed size so that child views exist, texts walks a view tree, shown and row combine the two,
 * and waitShown polls until the wanted texts appear.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import sysatec.nfapplication.adapters.CommentAdapter;
import sysatec.nfapplication.mypages.CircleNameEdit;
import sysatec.nfapplication.mypages.MyPageComment;
import sysatec.nfapplication.mypages.MyPageLike;
import sysatec.nfapplication.mypages.UserNameEdit;

public class MyPageTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume, so the fragment for page 4 is
     * attached by the time it returns.
     */
    static MainActivity openMyPage() {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("main_page", 4)).setup().get();
    }

    static RecyclerView list(Activity activity, int id) {
        RecyclerView rv = activity.findViewById(id);
        // A RecyclerView creates child views only once it is measured and laid out, so it is given
        // an exact 1080 by 4000 frame; the tall height lets many rows be bound at once for
        // getChildAt to reach.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /**
     * Depth-first walk that appends the text of every visible TextView in screen order; EditText
     * and Button extend TextView, so their texts count too. A hidden TextView adds nothing, but
     * the children of a hidden ViewGroup are still walked, because only TextViews have their
     * visibility checked.
     */
    static void texts(View v, List<String> into) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            into.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    /**
     * The list is measured and laid out again on each call, so pending adapter changes are applied
     * before the texts are read.
     */
    static List<String> shown(Activity activity, int id) {
        List<String> all = new ArrayList<>();
        texts(list(activity, id), all);
        return all;
    }

    static List<String> shown(MainActivity main) {
        return shown(main, R.id.mypage_recycler_view);
    }

    /**
     * Only presence is checked here: extra texts and their order are left to the callers' own
     * assertions.
     */
    static void waitShown(MainActivity main, String... texts) {
        waitUntil(() -> shown(main).containsAll(Arrays.asList(texts)));
    }

    // マイページの行のうち、その文字を表示しているもの
    static View row(MainActivity main, String text) {
        RecyclerView rv = list(main, R.id.mypage_recycler_view);
        // Returns the first direct child whose subtree holds the text, so when two rows share a
        // text the upper row is the one returned.
        for (int i = 0; i < rv.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            texts(rv.getChildAt(i), t);
            if (t.contains(text)) {
                return rv.getChildAt(i);
            }
        }
        // The message lists what the page did show, which makes a missing row easy to diagnose.
        throw new AssertionError(text + " not in " + shown(main));
    }

    @Test
    public void visitorPageShowsNameAndVisitorRows() throws Exception {
        signUp();
        MainActivity main = openMyPage();
        waitShown(main, "ゲスト1");
        // Comparing the whole list proves both the order and that a visitor with no circle login
        // gets no circle rows.
        assertEquals(Arrays.asList("ゲスト1", "お気に入り", "口コミ", "イベント情報を発信される方はこちらから", "お問い合わせ", "ヘルプ"),
                shown(main));
        // 画面だけ作り直されても行は増えない
        MyPage page = (MyPage) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // detach followed by attach with commitNow destroys and recreates the fragment's view
        // while keeping the same fragment instance and its fields.
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        waitShown(main, "ゲスト1");
        assertEquals(6, page.list.size());
        row(main, "ヘルプ").performClick();
        assertEquals("http://localhost:3000/help", shadowOf(main).getNextStartedActivity().getDataString());
        row(main, "お問い合わせ").performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; the part of
        // its data after the scheme must be the app_mail address.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.app_mail), mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void circlePageOffersEditsOfItsEventAndCouponAndKeepsTheEventId() throws Exception {
        signUp();
        String access = loginCircle(CIRCLE);
        int event = createEvent("焼き鳥屋", "店", "焼き鳥", "", "");
        postForm("circles/events/" + event + "/coupons", "", access, null, "coupon[title]", "半額");
        // Removing EVENT_ID means the assertion below can only pass if opening my page fetched the
        // circle's event id and stored it again.
        prefs.edit().remove("EVENT_ID").commit();

        MainActivity main = openMyPage();
        waitShown(main, "テストサークル");
        // With a circle logged in, the circle's name and its three edit rows appear between the
        // visitor rows and the contact and help rows.
        assertEquals(Arrays.asList("ゲスト1", "お気に入り", "口コミ", "テストサークル", "イベント編集", "クーポン編集", "最新情報投稿",
                "お問い合わせ", "ヘルプ"), shown(main));
        assertEquals(event, prefs.getInt("EVENT_ID", 0));
        row(main, "イベント編集").performClick();
        assertEquals(EventEdit.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row(main, "クーポン編集").performClick();
        Intent coupon = shadowOf(main).getNextStartedActivity();
        assertEquals(CouponEdit.class.getName(), coupon.getComponent().getClassName());
        // The coupon posted in setup makes the extra has_coupon true.
        assertTrue(coupon.getBooleanExtra("has_coupon", false));
        row(main, "最新情報投稿").performClick();
        assertEquals(LatestInfoEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingCircleSeesTheNotActivatedNotice() throws Exception {
        signUp();
        loginCircle(PENDING);
        MainActivity main = openMyPage();
        waitShown(main, "仮登録サークル", app.getString(R.string.not_active));
        // An inactive circle gets the not_active notice and no event-creation row.
        assertFalse(shown(main).contains("イベント作成"));
    }

    // 名前の編集画面を開いて保存し、マイページが開き直されるところまで
    static MainActivity editName(MainActivity main, String current, Class<? extends Activity> editor, String name) {
        // The edit button inside the row showing current starts the editor for a result.
        // Robolectric only records started activities, so the editor is built here from the
        // captured intent.
        row(main, current).findViewById(R.id.mypage_edit_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(editor, intent).setup().get();
        EditText text = edit.findViewById(R.id.mypage_edit_text);
        // The editor's loaded name is awaited before it is replaced, so a late load cannot
        // overwrite the new text.
        waitUntil(() -> text.getText().toString().equals(current));
        text.setText(name);
        edit.findViewById(R.id.mypage_save_button).performClick();
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Delivering RESULT_OK back to main must make it start a new MainActivity; that one is
        // built and returned, so callers keep working on the reopened page.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void userAndCircleNamesAreEditedFromMyPage() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        MainActivity main = openMyPage();
        waitShown(main, "ゲスト1", "テストサークル");
        // main is replaced after each edit, so the second edit acts on the reopened page that
        // already shows たろう.
        main = editName(main, "ゲスト1", UserNameEdit.class, "たろう");
        waitShown(main, "たろう", "テストサークル");
        main = editName(main, "テストサークル", CircleNameEdit.class, "新サークル");
        waitShown(main, "たろう", "新サークル");
    }

    @Test
    public void emptyNameIsRefusedWithAnError() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        for (Class<? extends Activity> editor : Arrays.asList(UserNameEdit.class, CircleNameEdit.class)) {
            // Built without an intent, each editor still has to fill in the current name; waiting
            // for any text prevents the clearing from being undone by the load.
            Activity edit = Robolectric.buildActivity(editor).setup().get();
            EditText text = edit.findViewById(R.id.mypage_edit_text);
            waitUntil(() -> text.length() > 0);
            text.setText("");
            edit.findViewById(R.id.mypage_save_button).performClick();
            // The idle time lets any request that was wrongly sent complete, so the API checks
            // below would catch it.
            idleFor(500);
            assertEquals(app.getString(R.string.error_field_required), text.getError());
            assertFalse(edit.isFinishing());
        }
        // The API still holds both original names, so neither empty save reached the server.
        assertEquals("ゲスト1", api("GET", "users/1", null, null, null).getString("name"));
        assertEquals("テストサークル", api("GET", "circles", null, null, prefs.getString("ACCESS-TOKEN", "")).getString("name"));
    }

    @Test
    public void favouritesAndCommentsListTheVisitorsEvents() throws Exception {
        String user = signUp();
        String access = loginCircle(CIRCLE);
        int event = createEvent("焼き鳥屋", "店", "焼き鳥", "", "");
        String picture = postForm("circles/events/" + event + "/picture", user, access, "event[picture]").getString("picture");
        loginCircle(PENDING);
        int plain = createEvent("たこ焼き屋", "店", "", "", "");
        // Dropping the circle login leaves a plain visitor for the favourite and comments below.
        // The comment on the pictured event is posted last, so it is expected at position 0 and
        // the plain event's comment at position 1.
        prefs.edit().remove("ACCESS-TOKEN").remove("EVENT_ID").commit();
        postForm("favorites", user, "", null, "event_id", String.valueOf(event));
        postForm("events/" + plain + "/comments", user, "", null, "content", "ふつう");
        postForm("events/" + event + "/comments", user, "", null, "content", "おいしかった");

        MainActivity main = openMyPage();
        waitShown(main, "ゲスト1");
        row(main, "お気に入り").performClick();
        Activity like = Robolectric.buildActivity(MyPageLike.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(() -> shown(like, R.id.mypage_list_recycler_view).contains("焼き鳥屋"));
        // The first favourite row opens the event detail with the event's id in event_id.
        list(like, R.id.mypage_list_recycler_view).getChildAt(0).performClick();
        assertEquals(event, shadowOf(like).getNextStartedActivity().getIntExtra("event_id", 0));

        row(main, "口コミ").performClick();
        Activity comment = Robolectric.buildActivity(MyPageComment.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(() -> shown(comment, R.id.mypage_list_recycler_view).containsAll(Arrays.asList("焼き鳥屋", "おいしかった")));
        list(comment, R.id.mypage_list_recycler_view).getChildAt(0).performClick();
        Intent detail = shadowOf(comment).getNextStartedActivity();
        assertEquals(event, detail.getIntExtra("event_id", 0));
        // A comment row also passes first_page 2 with the event id.
        assertEquals(2, detail.getIntExtra("first_page", 0));

        // 画像を読み込み中のセルを画像のないイベントの口コミに使い回すと、前の画像ではなく既定のアイコンになる
        RecyclerView rv = list(comment, R.id.mypage_list_recycler_view);
        CommentAdapter adapter = (CommentAdapter) rv.getAdapter();
        // invalidate drops Picasso's in-memory copy of the picture, so binding position 0 starts a
        // real load that is still pending when the holder is rebound.
        Picasso.with(app).invalidate(picture);
        // Two fresh holders of view type 1: reused is bound to the pictured comment and straight
        // away to the plain one, while other loads the same picture as a timing reference.
        RecyclerView.ViewHolder reused = adapter.onCreateViewHolder(rv, 1), other = adapter.onCreateViewHolder(rv, 1);
        adapter.onBindViewHolder(reused, 0);
        adapter.onBindViewHolder(reused, 1);
        adapter.onBindViewHolder(other, 0);
        ImageView otherIcon = other.itemView.findViewById(R.id.event_icon);
        // Once other shows a drawable the picture load has finished, so a stale request on reused
        // would have landed by then too; idleFor advances the clock between polls.
        waitUntil(() -> {
            idleFor(250);
            return otherIcon.getDrawable() != null;
        });
        ImageView reusedIcon = reused.itemView.findViewById(R.id.event_icon);
        // The shadow drawable records the resource it was made from, proving that reused shows
        // ic_launcher_round and not the picture.
        assertEquals(R.mipmap.ic_launcher_round, shadowOf(reusedIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutTheServerMyPageAndItsScreensStillOpen() throws Exception {
        signUp();
        loginCircle(CIRCLE);
        server.stop();
        MainActivity main = openMyPage();
        waitFailed();
        // With the server stopped, the first rows still appear, with the placeholder ユーザー名 where
        // the loaded name would be.
        assertEquals(Arrays.asList("ユーザー名", "お気に入り", "口コミ"), shown(main).subList(0, 3));
        // Each screen is opened after the server stops and must stay open once its request has
        // failed.
        for (Class<? extends Activity> page : Arrays.asList(UserNameEdit.class, CircleNameEdit.class, MyPageComment.class)) {
            Activity activity = Robolectric.buildActivity(page).setup().get();
            waitFailed();
            assertFalse(activity.isFinishing());
        }
    }
}
