/*
 * Checks MainActivity's navigation: the toolbar title and fragment for each footer tab, the
 * visitor drawer's four entries and the intents they start, and that a search intent's query
 * reaches the recent-suggestions provider. drawerItems reads the drawer adapter's entries as
 * strings, and clickDrawer clicks an entry by its label; LoginActivityTest reuses both.
 */
package sysatec.nfapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    static List<String> drawerItems(MainActivity main) {
        ListView drawer = main.findViewById(R.id.drawer);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            items.add((String) drawer.getItemAtPosition(i));
        }
        return items;
    }

    static void clickDrawer(MainActivity main, String item) {
        ListView drawer = main.findViewById(R.id.drawer);
        // The position comes from the label's index, so labels must match drawer entries exactly.
        drawer.performItemClick(null, drawerItems(main).indexOf(item), 0);
    }

    @Test
    public void fiveTabsShowTheirScreens() throws Exception {
        signUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("イベント一覧", toolbar.getTitle());
        // The default screen is SearchFragment, titled イベント一覧.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SearchFragment);

        // tabs, titles and screens line up by index; the third tab returns to SearchFragment.
        int[] tabs = {R.id.footer_item1, R.id.footer_item2, R.id.footer_item3, R.id.footer_item4, R.id.footer_item5};
        String[] titles = {"イベント最新情報", "地図", "イベント一覧", "クーポン", "マイページ"};
        Class<?>[] screens = {Timeline.class, Map.class, SearchFragment.class, Coupon.class, MyPage.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // Idles so the fragment swap has committed before the container is read.
            idleFor(500);
            assertEquals(titles[i], toolbar.getTitle());
            assertTrue(screens[i].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
        }
    }

    @Test
    public void visitorDrawerOpensLoginMailHelpAndPolicy() throws Exception {
        signUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("イベント運営の方はこちら", "お問い合わせ", "ヘルプ", "プライバシーポリシー"), drawerItems(main));

        clickDrawer(main, "イベント運営の方はこちら");
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        clickDrawer(main, "お問い合わせ");
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; its mailto
        // address is the app_mail string.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getScheme());
        assertEquals(app.getString(R.string.app_mail), mail.getData().getSchemeSpecificPart());

        clickDrawer(main, "ヘルプ");
        // Help and privacy policy open view intents whose data is a page path on the test server.
        assertEquals("http://localhost:3000/help", shadowOf(main).getNextStartedActivity().getDataString());
        clickDrawer(main, "プライバシーポリシー");
        assertEquals("http://localhost:3000/privacy-policy.html", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchIntentSavesQueryInRecentSuggestions() throws Exception {
        signUp();
        Intent search = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "焼き鳥");
        Robolectric.buildActivity(MainActivity.class, search).setup();

        Uri suggestions = Uri.parse("content://" + SearchHistoryProvider.AUTHORITY + "/suggestions");
        waitUntil(() -> {
            // try-with-resources closes the cursor on each poll; the saved text sits in the query
            // column of the first row.
            try (Cursor c = app.getContentResolver().query(suggestions, null, null, null, null)) {
                return c != null && c.moveToFirst() && "焼き鳥".equals(c.getString(c.getColumnIndex("query")));
            }
        });
    }
}
