/*
 * Tests the category filter screen. It is opened from the event list and hands its choices back to
 * it, it rebuilds the lower category lists when the first category changes, and it stays open when
 * the server can't be reached. choose and shown act on the activity held in filter, so each test
 * assigns filter before calling them.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoryActivityTest extends AppTestBase {

    CategoryActivity filter;

    /**
     * Clicks a category row to open its chooser dialog, then picks the item by its text.
     */
    void choose(int row, String item) {
        filter.findViewById(row).performClick();
        pick(item);
    }

    String shown(int id) {
        return ((TextView) filter.findViewById(id)).getText().toString();
    }

    /**
     * Favourites the event as the signed-up visitor, with an empty access token.
     */
    void favorite(int eventId) throws Exception {
        postForm("favorites", prefs.getString("USER-TOKEN", ""), "", null, "event_id", String.valueOf(eventId));
    }

    @Test
    public void filterChosenHereNarrowsAndOrdersEventList() throws Exception {
        signUp();
        List<Integer> stage = SearchFragmentTest.events(this, 2, "イベント", "");
        SearchFragmentTest.events(this, 1, "店", "");
        favorite(stage.get(0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchFragment list = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Before any filter is applied, the list shows the newest event first, so the store
        // created last comes first.
        waitUntil(() -> SearchFragmentTest.names(list).equals(List.of("店1", "イベント2", "イベント1")));

        list.getView().findViewById(R.id.category_select).performClick();
        // The filter screen is built from the exact intent the list started, so it begins with the
        // list's current choices.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        filter = Robolectric.buildActivity(CategoryActivity.class, request).setup().get();
        // The category choices come from the server, so the test waits for the place list to load
        // before opening any chooser.
        waitUntil(() -> filter.place.contains("中庭"));
        choose(R.id.category1, "イベント");
        waitUntil(() -> filter.thirdCategory.equals(List.of("ステージ&ショー", "展示", "体験", "選択しない")));
        choose(R.id.category2, "中庭");
        choose(R.id.category3, "ステージ&ショー");
        waitUntil(() -> filter.lastCategory.equals(List.of("ライブ", "ダンス", "演劇", "選択しない")));
        choose(R.id.category4, "ライブ");
        filter.orderText.performClick();
        // With イベント1 favourited, the expected result after choosing 人気順 puts it before イベント2.
        pick("人気順");
        filter.categorySubmit.performClick();
        assertTrue(filter.isFinishing());

        // Hands the filter's result intent back to the main activity as if the filter had
        // returned. The list then reloads with the new filter.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        waitUntil(() -> SearchFragmentTest.names(list).equals(List.of("イベント1", "イベント2")));
        // The summary starts with a space and joins the order and each chosen category with "・".
        assertEquals(" 人気順・イベント・中庭・ステージ&ショー・ライブ", list.filterText.getText().toString());
    }

    @Test
    public void changingFirstCategoryDropsChoicesOutsideItAndNoSelectWidensAgain() throws Exception {
        signUp();
        Intent intent = new Intent(app, CategoryActivity.class).putExtra("category1", "店").putExtra("category2", "")
                .putExtra("category3", "飲み物").putExtra("category4", "コーヒー").putExtra("order", "口コミ多い順");
        filter = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        waitUntil(() -> filter.lastCategory.equals(List.of("コーヒー", "ジュース", "その他", "選択しない")));
        assertEquals(List.of("食べ物", "飲み物", "物販", "選択しない"), filter.thirdCategory);

        choose(R.id.category1, "イベント");
        waitUntil(() -> filter.thirdCategory.contains("ステージ&ショー"));
        // When the first category changes to イベント, the third and fourth choices that belonged only
        // to 店 are cleared.
        assertEquals("", shown(R.id.category3_text));
        assertEquals("", shown(R.id.category4_text));

        choose(R.id.category1, "選択しない");
        // Choosing 選択しない clears the first category, and the third-level list grows to seven
        // entries.
        waitUntil(() -> filter.thirdCategory.size() == 7);
        assertEquals("", shown(R.id.category1_text));

        filter.categorySubmit.performClick();
        Intent result = shadowOf(filter).getResultIntent();
        // The order that was never touched keeps its starting value, and the cleared first
        // category comes back as an empty string.
        assertEquals("口コミ多い順", result.getStringExtra("order"));
        assertEquals("", result.getStringExtra("category1"));
    }

    @Test
    public void withoutTheServerTheFilterScreenStaysOpen() throws Exception {
        signUp();
        // The server is stopped before the screen starts, so every category lookup fails.
        server.stop();
        Intent intent = new Intent(app, CategoryActivity.class).putExtra("category1", "店").putExtra("category2", "")
                .putExtra("category3", "飲み物").putExtra("category4", "").putExtra("order", "最新順");
        filter = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        waitFailed();
        // The choice passed in the intent is still shown, even though the lists never loaded.
        assertEquals("飲み物", shown(R.id.category3_text));
        assertTrue(filter.thirdCategory.isEmpty());
    }
}
