/*
 * Tests the Rss99614 feed screen from start to finish. A StubServer serves a temporary folder on
 * port 8089, and each test writes there the feed file the screen is expected to fetch. The test
 * opens the screen from the launcher list, then polls the swipe-refresh indicator until the
 * background fetch has finished. Other tests check the error messages, the up navigation, the item
 * page in RSSClassicContentActivity, and parsing an Atom document directly with
 * RSSActivityBase.parseFeed.
 */
package com.welletec.biblia.nvi.emportugues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welletec.biblia.nvi.emportugues.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Rss99614Test {

    /**
     * Two RSS items. The first has an HTML-escaped description and full content, a date and a
     * media image. The second has only a title, a link and a plain description, so every optional
     * field is missing in at least one row.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\""
            + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
            + "<channel><title>Feed</title><link>http://localhost/</link>"
            + "<item><title>Primeiro</title><link>http://localhost/1</link>"
            + "<description>&lt;p&gt;Texto um&lt;/p&gt;</description>"
            + "<content:encoded>&lt;p&gt;Texto um, inteiro&lt;/p&gt;</content:encoded>"
            + "<dc:date>2006-01-02T15:04:05Z</dc:date>"
            + "<media:content url=\"http://localhost:8089/feed/1.jpg\" type=\"image/jpeg\"/></item>"
            + "<item><title>Segundo</title><link>http://localhost/2</link>"
            + "<description>Texto dois</description></item>"
            + "</channel></rss>";

    /**
     * The folder is the server's root and is removed after each test, so no feed file carries over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private File feedFile;

    @Before
    public void setUp() throws Exception {
        // Only the feed subfolder is created here. The file itself exists only after write, which
        // is why the missing-feed test gets a 404.
        feedFile = new File(folder.newFolder("feed"), "rss99614.xml");
        // The server serves the folder root, so the feed file is reached under its feed subpath.
        server = new StubServer(folder.getRoot(), 8089);
        server.start();
    }

    @After
    public void tearDown() {
        // Stops the server so the next test can bind the same port again.
        server.stop();
    }

    @Test
    public void opensFromLauncherShowsFeedItemsAndGoesUp() throws Exception {
        write(RSS);
        Rss99614 activity = openFromLauncher();
        waitForFeed(activity);

        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        View row = recycler.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Primeiro", text(row, R.id.title));
        // The description is shown as plain text with the escaped paragraph tags removed.
        assertEquals("Texto um", text(row, R.id.description));
        assertEquals(View.VISIBLE, row.findViewById(R.id.date).getVisibility());
        // The row's image view carries the media URL as its tag, and the test checks that tag
        // rather than any loaded picture.
        assertEquals("http://localhost:8089/feed/1.jpg", row.findViewById(R.id.image).getTag());

        // Up from the feed screen starts MainActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuRefreshFetchesAgainWithIndicator() throws Exception {
        write(RSS);
        Rss99614 activity = openFromLauncher();
        waitForFeed(activity);
        // Adds an item before Segundo, so the list grows to three rows only if the refresh really
        // fetches the file again.
        write(RSS.replace("<item><title>Segundo", "<item><title>Novo</title></item><item><title>Segundo"));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked straight after the menu click, before waitForFeed lets the fetch finish and turn
        // the indicator off.
        assertTrue(swipe(activity).isRefreshing());
        waitForFeed(activity);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void missingOrUnparseableFeedShowsError() throws Exception {
        // No feed file has been written, so the server answers 404 and the message must say so.
        Rss99614 activity = openFromLauncher();
        waitForFeed(activity);
        TextView message = (TextView) activity.findViewById(R.id.rss_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().contains("404"));

        // A page that is served but is neither RSS nor Atom must show the parser's own message.
        write("<html><body>not a feed</body></html>");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        waitForFeed(activity);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().contains("Not an RSS or Atom feed"));
    }

    @Test
    public void atomFeedParses() throws Exception {
        // The alternate link becomes the item's link and the image-type enclosure becomes its
        // image. The updated text is kept unformatted as the date, the summary becomes the
        // description, and the HTML content is unescaped once.
        String atom = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Feed</title><entry><title>Entrada</title>"
                + "<link rel=\"alternate\" href=\"http://localhost/e\"/>"
                + "<link rel=\"enclosure\" type=\"image/png\" href=\"http://localhost/e.png\"/>"
                + "<updated>2006-01-02T15:04:05Z</updated><summary>Resumo</summary>"
                + "<content type=\"html\">&lt;b&gt;Corpo&lt;/b&gt;</content></entry></feed>";
        // Static parsing straight from a stream, with no activity or server involved.
        List<RssAdapter.Item> items = RSSActivityBase.parseFeed(
                new ByteArrayInputStream(atom.getBytes(StandardCharsets.UTF_8)));

        assertEquals(1, items.size());
        RssAdapter.Item item = items.get(0);
        assertEquals("Entrada", item.title);
        assertEquals("http://localhost/e", item.link);
        assertEquals("http://localhost/e.png", item.image);
        assertEquals("2006-01-02T15:04:05Z", item.date);
        assertEquals("Resumo", item.description);
        assertEquals("<b>Corpo</b>", item.content);
    }

    @Test
    public void tappingItemOpensContentWithItsLinkAndUpReturns() throws Exception {
        write(RSS);
        Rss99614 activity = openFromLauncher();
        waitForFeed(activity);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        RSSClassicContentActivity content =
                Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        assertEquals("Primeiro", text(content.getWindow().getDecorView(), R.id.content_title));
        // The expected date comes from the same formatter the screen uses, so the check does not
        // depend on locale or time zone.
        assertEquals(new RssItemBindingUtils().formatDate("2006-01-02T15:04:05Z"),
                text(content.getWindow().getDecorView(), R.id.content_date));
        // Trimmed because text rendered from the HTML body may carry surrounding whitespace.
        assertEquals("Texto um, inteiro", text(content.getWindow().getDecorView(), R.id.content_body).trim());

        content.findViewById(R.id.content_open_link).performClick();
        // Open link must fire an ACTION_VIEW intent for the item's own link.
        Intent view = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/1", view.getDataString());

        shadowOf(content).clickMenuItem(android.R.id.home);
        // Up from the content page restarts Rss99614 and also finishes the content activity.
        assertEquals(Rss99614.class.getName(),
                shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content.isFinishing());
    }

    private void write(String feed) throws Exception {
        // Files.write replaces the whole file, so each call swaps in a completely new feed.
        Files.write(feedFile.toPath(), feed.getBytes(StandardCharsets.UTF_8));
    }

    /** Taps the screen's title in the launcher and opens what it starts. */
    private Rss99614 openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.main_list);
        String title = launcher.getString(R.string.Rss99614_activity_title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                // Every entry whose text equals the title is clicked, with no view and with
                // position and id both set to i.
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Rss99614.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Rss99614.class, intent).setup().get();
    }

    private static SwipeRefreshLayout swipe(Rss99614 activity) {
        return (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
    }

    /** Lets the fetch run until the refresh indicator goes off. */
    private static void waitForFeed(Rss99614 activity) throws InterruptedException {
        // Polls for at most 250 × 20 ms, about five seconds. Each sleep gives the fetch thread
        // time to run, and idling the main looper delivers the results it posted.
        for (int i = 0; i < 250 && swipe(activity).isRefreshing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(!swipe(activity).isRefreshing());
    }

    private static String text(View parent, int id) {
        // The view under that id must be a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
