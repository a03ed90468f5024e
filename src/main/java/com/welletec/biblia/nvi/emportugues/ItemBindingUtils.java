/*
 * Subclasses supply bind() to fill one RssAdapter row, using the helpers here. The helpers turn
 * feed HTML into plain text, show or hide a text view depending on whether it has text, and
 * reformat feed dates. The class keeps no state, so one instance can serve every row.
 */
package com.welletec.biblia.nvi.emportugues;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Binds a feed item to the views of its list row.
 */
public abstract class ItemBindingUtils {

    /**
     * The date forms feeds use: RFC 822 (RSS 2.0) and RFC 3339 (Atom).
     */
    private static final String[] DATE_PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd"
    };

    /**
     * Fills the row's views from the item.
     */
    public abstract void bind(RssAdapter.ViewHolder holder, RssAdapter.Item item, boolean showDate,
            boolean fullDescription, int placeholderResId);

    /**
     * Shows the text in the view, or hides the view when there is none.
     */
    protected void setText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        // Null or empty text sets GONE rather than INVISIBLE, so the view takes no space in the
        // row.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * @return The HTML as plain text.
     */
    public CharSequence toText(String html) {
        if (html == null) {
            return null;
        }
        // Html.fromHtml leaves U+FFFC where an image stood. It is turned into a space so no stray
        // glyph shows, and then the ends are trimmed.
        return Html.fromHtml(html).toString().replace('\uFFFC', ' ').trim();
    }

    /**
     * @return The feed's date in the user's date and time format, or as written when it is in no
     * known form.
     */
    public String formatDate(String date) {
        if (date == null) {
            return null;
        }
        String trimmed = date.trim();
        // Patterns are tried in order and the first that parses wins. Locale.US lets English day
        // and month names parse on any device; for example, "Tue, 3 Jun 2008 11:05:30 +0000"
        // matches the first pattern.
        for (String pattern : DATE_PATTERNS) {
            try {
                Date parsed = new SimpleDateFormat(pattern, Locale.US).parse(trimmed);
                // The output follows the device's default locale, with a medium date and a short
                // time.
                return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(parsed);
            } catch (ParseException e) {
                // Tries the next form.
            }
        }
        // Text in no known form comes back trimmed rather than null, so the row still shows it.
        return trimmed;
    }
}
