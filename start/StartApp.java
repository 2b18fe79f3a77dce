import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.SampleContent;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.ContentServer;

/**
 * The start (README): runs the launcher, MenuActivity, under Robolectric (the app's host here)
 * against the content stand-in serving the sample content, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer server = SampleContent.startServer();
        try {
            MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
            SampleContent.await(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());

            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            ListView list = fragments.get(fragments.size() - 1).getView().findViewById(R.id.list_listview);
            System.out.println("Action bar: " + activity.getOrpheoActionBar().getTitleTextView().getText());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_text);
                System.out.println("  " + row.getText());
            }
        } finally {
            server.stop();
        }
    }
}
