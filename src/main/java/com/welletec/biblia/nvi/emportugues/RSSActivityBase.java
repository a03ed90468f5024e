/*
 * Drives a feed screen whose subclasses supply the URL, the theme, the layout sizes and the target
 * activity through abstract methods. onCreate sets the theme, builds a grid whose span per item is
 * computed from the list width, and installs the adapter. onResume and the refresh menu item call
 * refresh, which keeps at most one FeedTask alive. The task downloads the feed and parses it with
 * parseFeed on a background thread. It then hands the list or the exception to onFeedLoaded on the
 * main thread, which fills the adapter and the message view.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen that fetches an RSS 2.0 or Atom feed and shows its items in a grid; tapping an item
 * opens it in the content activity.
 */
public abstract class RSSActivityBase extends AndromoActivity
        implements RssAdapter.OnItemClickListener, RssAdapter.ItemBindingProvider {

    /**
     * Values of getThemeResId() that are not a theme resource.
     */
    public static class FeedType {
        /**
         * The screen's theme is getThemeResIdPlaceholder().
         */
        public static final int DEFAULT = 0;
    }

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private TextView messageView;
    /**
     * The running fetch, or null; refresh and onDestroy cancel it and onFeedLoaded clears it, so
     * only the newest task delivers results.
     */
    private FeedTask feedTask;
    /**
     * The last result: null before the first load and after a failed one, which lets the next
     * automatic refresh try again.
     */
    private List<RssAdapter.Item> items;

    /**
     * @return The screen's theme resource, or FeedType.DEFAULT for getThemeResIdPlaceholder().
     */
    @Override
    public abstract int getThemeResId();

    protected abstract int getThemeResIdPlaceholder();

    protected abstract String getFeedUrl();

    protected abstract boolean isShowDate();

    /**
     * @return An RssAdapter for the list.
     */
    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract String getFeedName();

    protected abstract String getActivityTitle();

    /**
     * Show and hide the refresh indicator while the feed is fetched.
     */
    protected abstract void startRefreshing();

    protected abstract void stopRefreshing();

    /**
     * @return The space around each item, in dp.
     */
    protected abstract float getDecorationSize();

    /**
     * @return 1 for a space of getDecorationSize() around each item, 0 for none.
     */
    protected abstract int getDecorationType();

    /**
     * @return The number of columns of the grid.
     */
    protected abstract int getLayoutColumns();

    /**
     * @return Whether an item spans as many columns as its width in dp needs, between
     * getLayoutMinSpanSize() and getLayoutMaxSpanSize() (0 = no maximum).
     */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract float getLayoutMinSpanSize();

    /**
     * @return The fewest columns an item spans.
     */
    protected abstract int getLayoutMinSpans();

    /**
     * @return The most columns an item spans in each orientation.
     */
    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    /**
     * @return The style of the rows' layout; the rows are those of createAdapter().
     */
    protected abstract int getLayoutStyle();

    protected abstract Class<?> getContentActivityClass();

    /**
     * @return The intent that brings the content activity back up to this screen.
     */
    protected abstract Intent createParentIntent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int themeResId = getThemeResId();
        // 0 is never a valid resource id, so it can mark that no theme is given; setTheme comes
        // before super.onCreate so the views created there already use the theme.
        setTheme(themeResId != FeedType.DEFAULT ? themeResId : getThemeResIdPlaceholder());
        super.onCreate(savedInstanceState);
        // The views are looked up after super.onCreate, so the layout holding rss_message and
        // recycler must be set by then.
        messageView = (TextView) findViewById(R.id.rss_message);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        final GridLayoutManager layoutManager = new GridLayoutManager(this, getLayoutColumns());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The position is ignored, so every item gets the same span; it is recomputed on
                // each call from the current width, so it follows rotation and resizing.
                return getItemSpans(layoutManager.getSpanCount());
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        if (getDecorationType() == 1) {
            // applyDimension converts dp to pixels and the cast truncates: 4dp is 8px at density
            // 2.0 and 6px at density 1.5.
            final int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getDecorationSize(), getResources().getDisplayMetrics());
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                        RecyclerView.State state) {
                    // All four sides get the space, so neighbouring items end up 2×space apart
                    // while the list's outer edges get only space.
                    outRect.set(space, space, space, space);
                }
            });
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * @return The number of columns each item spans.
     */
    private int getItemSpans(int columns) {
        int spans = getLayoutMinSpans();
        // Column width in dp: a 1080px list at density 3.0 with 4 columns gives 1080/3/4 = 90dp.
        // Before the first layout the width is 0, so the natural span is skipped and the minimum
        // spans apply.
        float columnWidth = recyclerView.getWidth() / getResources().getDisplayMetrics().density
                / columns;
        if (getLayoutMatchNaturalSpanSize() && columnWidth > 0) {
            // Enough spans to hold the minimum width, rounding up: 150dp over 90dp columns gives
            // ceil(1.67) = 2. The maximum is floored instead (200/90 gives 2), and if that falls
            // below the minimum, the maximum wins.
            spans = Math.max(spans, (int) Math.ceil(getLayoutMinSpanSize() / columnWidth));
            if (getLayoutMaxSpanSize() > 0) {
                spans = Math.min(spans, (int) (getLayoutMaxSpanSize() / columnWidth));
            }
        }
        int maxSpans = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Clamped to the orientation's maximum and to the column count, then raised to at least 1:
        // spans 2, portrait maximum 3 and 4 columns return 2, while a maximum of 0 returns 1.
        return Math.max(1, Math.min(Math.min(spans, maxSpans), columns));
    }

    @Override
    public void onResume() {
        super.onResume();
        // An automatic refresh: on each return to the screen it fetches only if nothing is loaded
        // or loading.
        refresh(false);
    }

    @Override
    protected void onDestroy() {
        if (feedTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so a late result never reaches
            // onFeedLoaded or the destroyed views; true also interrupts the download thread.
            feedTask.cancel(true);
            feedTask = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refresh(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the feed. A manual refresh fetches it again; otherwise it is fetched only when it is
     * not shown or being fetched yet.
     */
    protected void refresh(boolean manual) {
        if (feedTask != null) {
            if (!manual) {
                return;
            }
            // The old task is cancelled so its onPostExecute never runs and can neither overwrite
            // the newer result nor clear feedTask.
            feedTask.cancel(true);
        } else if (!manual && items != null) {
            return;
        }
        startRefreshing();
        // An AsyncTask executes only once, so each fetch needs a new instance, which also starts
        // with its own empty error field.
        feedTask = new FeedTask();
        feedTask.execute(getFeedUrl());
    }

    /**
     * Shows the fetched items, or the error when there are none.
     */
    private void onFeedLoaded(List<RssAdapter.Item> result, Exception error) {
        // Cleared first, so the next automatic refresh is not blocked and a manual one does not
        // cancel a finished task.
        feedTask = null;
        stopRefreshing();
        items = result;
        ((RssAdapter) adapter).setItems(result != null ? result : new ArrayList<RssAdapter.Item>());
        if (error != null) {
            // Some exceptions carry no message; toString then gives at least the class name.
            String reason = error.getMessage() != null ? error.getMessage() : error.toString();
            messageView.setText(getString(R.string.rss_error_loading_feed, getFeedName(), reason));
            messageView.setVisibility(View.VISIBLE);
        } else if (result.isEmpty()) {
            messageView.setText(R.string.rss_no_items);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(RssAdapter.Item item) {
        Intent intent = new Intent(this, getContentActivityClass());
        intent.putExtra(RSSClassicContentActivity.EXTRA_ACTIVITY_TITLE, getActivityTitle());
        intent.putExtra(RSSClassicContentActivity.EXTRA_TITLE, item.title);
        intent.putExtra(RSSClassicContentActivity.EXTRA_DATE,
                isShowDate() ? getItemBindingUtils().formatDate(item.date) : null);
        intent.putExtra(RSSClassicContentActivity.EXTRA_CONTENT,
                item.content != null ? item.content : item.description);
        intent.putExtra(RSSClassicContentActivity.EXTRA_LINK, item.link);
        intent.putExtra(RSSClassicContentActivity.EXTRA_PARENT_INTENT, createParentIntent());
        startActivity(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getFeedName();
    }

    /**
     * Reads the items of an RSS 2.0 or Atom feed.
     *
     * @throws XmlPullParserException When the document is no RSS or Atom feed.
     */
    static List<RssAdapter.Item> parseFeed(InputStream in)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Names keep their prefixes, as the cases below read them ("content:encoded").
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take it from the XML declaration or the stream itself.
        parser.setInput(in, null);
        List<RssAdapter.Item> result = new ArrayList<>();
        RssAdapter.Item item = null;
        boolean isFeed = false;
        // One event per pass; an item is collected at its closing tag, so its fields may appear in
        // any order inside it.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // The END_TAG test comes first because getName is null for text events, and
            // name.equals would otherwise throw on them.
            if (event == XmlPullParser.END_TAG && item != null
                    && (name.equals("item") || name.equals("entry"))) {
                result.add(item);
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // Any rss or feed start tag marks the document as a feed. Tags outside an item, such
            // as the channel's own title, are ignored because item is null.
            if (name.equals("rss") || name.equals("feed")) {
                isFeed = true;
            } else if (name.equals("item") || name.equals("entry")) {
                item = new RssAdapter.Item();
            } else if (item != null) {
                switch (name) {
                    case "title":
                        // nextText returns the element's text and leaves the parser on its end
                        // tag; an element holding child elements makes it throw, failing the whole
                        // parse. A later title in the same item replaces an earlier one.
                        item.title = parser.nextText();
                        break;
                    case "description":
                    case "summary":
                        item.description = parser.nextText();
                        break;
                    case "content:encoded":
                    case "content":
                        item.content = parser.nextText();
                        break;
                    case "pubDate":
                    case "published":
                    case "updated":
                    case "dc:date":
                        // Only the first date tag is kept, so an entry listing published before
                        // updated keeps published.
                        if (item.date == null) {
                            item.date = parser.nextText();
                        }
                        break;
                    case "link":
                        // RSS links carry the URL as text, Atom links in href. With an href, a
                        // missing rel or "alternate" gives the item link, and an image enclosure
                        // gives the image; other rel values are dropped.
                        String href = parser.getAttributeValue(null, "href");
                        String rel = parser.getAttributeValue(null, "rel");
                        if (href == null) {
                            item.link = parser.nextText();
                        } else if (rel == null || rel.equals("alternate")) {
                            item.link = href;
                        } else if (rel.equals("enclosure") && isImage(parser)) {
                            item.image = href;
                        }
                        break;
                    case "enclosure":
                    case "media:content":
                    case "media:thumbnail":
                        // The first image wins; thumbnails are taken without a type check, the
                        // other tags only when isImage accepts their attributes.
                        if (item.image == null && (name.equals("media:thumbnail") || isImage(parser))) {
                            item.image = parser.getAttributeValue(null, "url");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // A document with no rss or feed tag fails even if it had item tags.
        if (!isFeed) {
            throw new XmlPullParserException("Not an RSS or Atom feed");
        }
        return result;
    }

    private static boolean isImage(XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "type");
        String medium = parser.getAttributeValue(null, "medium");
        // Either a MIME type such as image/jpeg or a medium of "image" counts; a missing attribute
        // counts as no image.
        return (type != null && type.startsWith("image/")) || "image".equals(medium);
    }

    /**
     * Fetches and reads the feed off the main thread.
     */
    private class FeedTask extends AsyncTask<String, Void, List<RssAdapter.Item>> {

        private Exception error;

        @Override
        protected List<RssAdapter.Item> doInBackground(String... urls) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                try {
                    // Any status but 200 fails; a 404, for example, becomes an IOException with
                    // the message "HTTP 404".
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    InputStream in = connection.getInputStream();
                    try {
                        return parseFeed(in);
                    } finally {
                        // The stream is closed before the connection is released, on success and
                        // on exception alike.
                        in.close();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                // Stored for onPostExecute; AsyncTask makes this background write visible on the
                // main thread.
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<RssAdapter.Item> result) {
            // Runs on the main thread, and only when the task was not cancelled.
            onFeedLoaded(result, error);
        }
    }
}
