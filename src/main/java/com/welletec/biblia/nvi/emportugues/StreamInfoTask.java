/*
 * Fetches and parses a stream's status page in the background. doInBackground resolves /7.html
 * against the stream address, downloads the page and parses its values into StreamMetadata. It
 * records ERROR_NO_PAGE or ERROR_NOT_STATISTICS in a field when a step fails. The url and
 * errorCode fields carry that state to onPostExecute, which gives a TrackInfoTask.Listener the
 * metadata or null, and gives a LoadListener either onLoaded or onError with the code.
 */
package com.welletec.biblia.nvi.emportugues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream from its SHOUTcast server. execute takes the stream's
 * address; the statistics come from the server's status page, /7.html, whose body is one line of
 * comma-separated values:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title (the title may itself hold commas).
 */
public class StreamInfoTask extends TrackInfoTask
{
    /** The server could not be reached, or did not answer the page with 200 OK. */
    static final int ERROR_NO_PAGE = -1;
    /** The server answered with a page that is not SHOUTcast statistics. */
    static final int ERROR_NOT_STATISTICS = -3;

    /**
     * Receives the statistics on the main thread. onError gets the stream's address (the one
     * given to execute) and ERROR_NO_PAGE or ERROR_NOT_STATISTICS.
     */
    public interface LoadListener
    {
        void onLoaded(StreamMetadata metadata);

        void onError(String url, int code);
    }

    /**
     * Null when the task was built with a TrackInfoTask.Listener, so only one of the two receivers
     * is ever set.
     */
    private final LoadListener loadListener;
    private String url;
    private int errorCode;

    public StreamInfoTask(TrackInfoTask.Listener listener)
    {
        super(listener, null);
        loadListener = null;
    }

    public StreamInfoTask(LoadListener loadListener)
    {
        super(null, null);
        this.loadListener = loadListener;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        url = (String) params[0];
        String page;
        try
        {
            // The absolute path replaces the stream's own path while host and port stay, so a
            // stream at port 8000 under /live yields /7.html on port 8000. A malformed address
            // throws an IOException here and is reported as ERROR_NO_PAGE.
            page = fetch(new URL(new URL(url), "/7.html"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            page = null;
        }
        // Null stands both for a caught exception and for an answer other than 200.
        if (page == null)
        {
            errorCode = ERROR_NO_PAGE;
            return null;
        }
        StreamMetadata metadata = parse(page);
        if (metadata == null)
        {
            // On success errorCode keeps its default of 0, which onPostExecute never reads because
            // metadata is non-null.
            errorCode = ERROR_NOT_STATISTICS;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        StreamMetadata metadata = (StreamMetadata) result;
        // A Listener gets null on failure and has no error code.
        if (listener != null)
        {
            listener.onTrackInfo(metadata);
        }
        if (loadListener != null)
        {
            if (metadata != null)
            {
                loadListener.onLoaded(metadata);
            }
            else
            {
                loadListener.onError(url, errorCode);
            }
        }
    }

    /** Returns the page's text, or null when the server answers with another status than 200. */
    private static String fetch(URL pageUrl) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try
        {
            // Connecting and reading each wait at most 15 seconds. A timeout is an IOException, so
            // it ends as ERROR_NO_PAGE.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A SHOUTcast server sends the audio stream instead of the page to a client that
            // does not name a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            // Reaches here only after a 200 answer. The body is buffered whole before decoding, so
            // a multi-byte character split across reads is decoded intact.
            InputStream in = connection.getInputStream();
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return out.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            // The connection is disconnected on every exit, including the early return for a
            // non-200 status.
            connection.disconnect();
        }
    }

    /** Reads the seven values out of a status page; null when it does not hold them. */
    static StreamMetadata parse(String page)
    {
        // The tags are searched in a lowercase copy so that <BODY> also matches. The positions
        // found are then used to cut the original text.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing open tag, or a close tag that comes before it, means the page is not
        // statistics.
        if (start < 0 || end < start)
        {
            return null;
        }
        // With a limit of 7 the split stops after six commas, so commas in the title stay in it.
        // For example, "12,1,40,500,30,128,Artist, Song" leaves "Artist, Song" as the last value.
        String[] values = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        // Fewer than six commas leaves fewer than seven values, and null is returned.
        if (values.length < 7)
        {
            return null;
        }
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < 6; i++)
            {
                // Each of the first six values is trimmed before parsing. Any value that is not an
                // integer, an empty one included, makes the whole page null.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // The six numbers pass to StreamMetadata in page order, followed by the trimmed title.
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                values[6].trim());
    }
}
