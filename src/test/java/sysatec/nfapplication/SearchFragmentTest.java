/*
 * Robolectric tests of the event search list in MainActivity's SearchFragment. events adds circles
 * by reflection and creates one event per circle through the API; openList builds MainActivity and
 * waits for the fragment's searchTask to finish. The tests read eventList through names, which
 * turns the loading footer item into "(footer)", and submit searches by typing into mSearchView's
 * first child and firing the IME search action.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import sysatec.nfapplication.adapters.EventInfo;

public class SearchFragmentTest extends AppTestBase {

    MainActivity main;
    SearchFragment list;

    /**
     * A static counter, so circles keep distinct emails and names across calls and across tests
     * run in the same class loader.
     */
    static int circles;

    // サークルを足してイベントを1つずつ作る(1サークル1イベント)。名前はcategory1 + tags + 番号
    static List<Integer> events(AppTestBase t, int count, String category1, String tags) throws Exception {
        // Found by reflection on the server's runtime class, so the parameter list String, String,
        // String, boolean must match exactly or getDeclaredMethod throws NoSuchMethodException.
        Method addCircle = t.server.getClass()
                .getDeclaredMethod("addCircle", String.class, String.class, String.class, boolean.class);
        addCircle.setAccessible(true);
        List<Integer> ids = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            String email = "c" + ++circles + "@example.com";
            addCircle.invoke(t.server, email, "password", "サークル" + circles, true);
            t.loginCircle(email);
            ids.add(t.createEvent(category1 + tags + i, category1, tags, "", ""));
        }
        // Clearing the last circle login means the list is opened as a visitor.
        t.prefs.edit().remove("ACCESS-TOKEN").remove("EVENT_ID").commit();
        return ids;
    }

    void openList() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Waiting for FINISHED makes eventList final before any assertion reads it.
        waitUntil(() -> list.searchTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    static List<String> names(SearchFragment list) {
        List<String> names = new ArrayList<>();
        for (EventInfo e : list.eventList) {
            names.add(e.footer ? "(footer)" : e.name);
        }
        return names;
    }

    void submit(String query) {
        // This relies on the search view holding its text field as child 0, and its suggestion
        // list as child 1, as the tag test below expects.
        EditText field = (EditText) list.mSearchView.getChildAt(0);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void listShowsEventsAndLoadsNextPageAtEnd() throws Exception {
        signUp();
        events(this, 21, "店", "");
        openList();
        // 21 events are listed 20 to a page, newest first, so 店21 leads and 店1 is left for the
        // second page.
        assertEquals(20, list.eventList.size());
        assertEquals("店21", names(list).get(0));

        RecyclerView rv = (RecyclerView) list.getView().findViewById(R.id.search_result);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // Scrolling far past the end brings the last item into view, which must trigger loading
        // the next page.
        rv.scrollBy(0, 100000);
        waitUntil(() -> names(list).contains("店1") && list.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(21, list.eventList.size());
    }

    @Test
    public void tagSearchListsMatchingEventsAndFormerQueryCanBePickedAgain() throws Exception {
        signUp();
        events(this, 1, "店", "焼き鳥 屋台");
        events(this, 1, "店", "焼き鳥");
        events(this, 1, "イベント", "ライブ");
        openList();
        assertEquals(3, list.eventList.size());

        main.toolbar.getMenu().performIdentifierAction(R.id.menu_search, 0);
        assertTrue(list.mSearchView.isOpen());
        assertEquals(View.GONE, main.toolbar.getVisibility());
        // The ideographic comma separates the tags; only the event carrying both 焼き鳥 and 屋台
        // matches, not the one with 焼き鳥 alone.
        submit("焼き鳥、屋台");
        // The footer marks a page still loading, so its absence means the search result has
        // arrived.
        waitUntil(() -> !names(list).contains("(footer)"));
        assertEquals(List.of("店焼き鳥 屋台1"), names(list));
        assertFalse(list.mSearchView.isOpen());
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());

        main.toolbar.getMenu().performIdentifierAction(R.id.menu_search, 0);
        submit("ライブ");
        waitUntil(() -> names(list).equals(List.of("イベントライブ1")));

        // 前の検索語を候補から選び直す
        main.toolbar.getMenu().performIdentifierAction(R.id.menu_search, 0);
        ListView suggestions = (ListView) list.mSearchView.getChildAt(1);
        int former = 0;
        // The earlier query is looked up in the suggestion adapter rather than assumed to be at a
        // fixed position.
        while (!suggestions.getAdapter().getItem(former).equals("焼き鳥、屋台")) {
            former++;
        }
        suggestions.performItemClick(null, former, former);
        waitUntil(() -> names(list).equals(List.of("店焼き鳥 屋台1")));
    }

    @Test
    public void tagSearchWhileTheListLoadsShowsOnlyItsMatchesAndKeepsReservedCharacters() throws Exception {
        signUp();
        events(this, 1, "イベント", "R&B");
        events(this, 1, "店", "焼き鳥");
        List<Runnable> held = holdTasks();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The search is submitted while the held tasks, the list's first load among them, have not
        // run, so after release only the search's match may remain.
        submit("R&B");
        runHeld(held);
        waitUntil(() -> list.searchTask.getStatus() == AsyncTask.Status.FINISHED);
        // The & has to be percent-encoded in the request, or the tag would be cut at it.
        assertEquals(List.of("イベントR&B1"), names(list));
    }

    @Test
    public void withoutTheServerTheListEndsEmpty() throws Exception {
        signUp();
        server.stop();
        openList();
        // After the failed load the list holds nothing, not even a footer.
        assertTrue(list.eventList.isEmpty());
    }
}
