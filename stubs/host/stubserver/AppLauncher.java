// アプリの起動ホスト(Robolectric): スタブAPIサーバーを立て、ランチャーのアクティビティから起動してメイン画面の表示を出力する
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sysatec.nfapplication.R;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ApiServer server = ApiServer.start(3000);
        try {
            start();
            start();
        } finally {
            server.stop();
        }
    }

    void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();

        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("visitor: " + app.getSharedPreferences(app.getString(R.string.preferenced_name), 0).getInt("USER_ID", 0)
                + ", started: " + next.getComponent().getClassName());

        Class<? extends Activity> mainClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(mainClass, next).setup().get();
        RecyclerView list = main.findViewById(R.id.search_result);
        for (int i = 0; i < 100 && hasFooter(list); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        BottomNavigationView tabs = main.findViewById(R.id.tabs);
        System.out.println("title: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        System.out.println("tab: " + tabs.getMenu().findItem(tabs.getSelectedItemId()).getTitle());
        System.out.println("events: " + list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.circle_name);
            System.out.println("  " + name.getText());
        }
    }

    static boolean hasFooter(RecyclerView list) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) {
                return true;
            }
        }
        return false;
    }
}
