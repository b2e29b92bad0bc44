package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.authorized.PostingResultReceiver;
import su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.ScreenFixture;

/** The news: listed from the server with the unread ones marked, one opened from its Markdown, all marked read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingResultReceiver.class)
public class ArticlesTest extends ScreenFixture {
    private static final String LIST = "$ADSLIST;[{\"id\":1,\"title\":\"Fuel prices\",\"create_date\":\"1700000000\",\"priority\":0},"
            + "{\"id\":2,\"title\":\"New tariff\",\"create_date\":\"1700100000\",\"priority\":0}]";

    /** The rows of the list, as "title:unread". */
    private List<String> rows() {
        ListView list = view(R.id.articlesList);
        int unread = ContextCompat.getColor(activity, R.color.mainButtonPrimaryBackground);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.titleText)).getText() + ":" + (((ColorDrawable) row.getBackground()).getColor() == unread));
        }
        return rows;
    }

    @Test
    public void listsTheServersNewsOpensOneFromItsMarkdownAndReadsAll() throws Exception {
        open(R.id.articlesListFragment, null);
        server.await("$GETADSLIST");
        server.send(LIST);
        waitFor(() -> rows().equals(List.of("New tariff:true", "Fuel prices:true")));

        ListView list = view(R.id.articlesList);
        list.performItemClick(null, 1, 1);
        idle();
        ArticleFragment article = (ArticleFragment) activity.getCurrentPanelFragment();
        server.await("$GETADSITEM;1");
        assertEquals("Fuel prices", ((TextView) view(R.id.titleTextView)).getText().toString());
        server.send("$ADSITEM;{\"id\":1,\"title\":\"Fuel prices\",\"create_date\":\"1700000000\",\"priority\":0,"
                + "\"content\":\"Diesel is **cheaper**\\\\nfrom *Monday*\"}");
        ShadowWebView web = shadowOf((WebView) article.requireView().findViewById(R.id.webView));
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<title>Fuel prices</title>"));
        assertTrue(html, html.contains("<p>Diesel is <strong>cheaper</strong>\nfrom <em>Monday</em></p>"));

        NavHostFragment.findNavController(article).popBackStack();
        idle();
        server.send(LIST);
        waitFor(() -> rows().equals(List.of("New tariff:true", "Fuel prices:false")));
        click(R.id.read_all);
        assertEquals(List.of("New tariff:false", "Fuel prices:false"), rows());
    }
}
