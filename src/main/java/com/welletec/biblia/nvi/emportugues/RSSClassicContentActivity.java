/*
 * Displays one feed entry whose data arrives entirely in intent extras. onCreate reads the
 * activity title, item title, date and HTML content from the launching intent and puts each into
 * its view through setText, which hides any view left with null or empty text. The open-link
 * button is shown only when a link extra is present, and its click starts a view intent on the
 * trimmed link. getParentClassNamesArray takes the parent screen's class from an intent stored
 * under EXTRA_PARENT_INTENT, and isParentReachable checks that parent through a static
 * ParentChecker.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * Shows one feed item: its title, date and content, and opens its link.
 */
public class RSSClassicContentActivity extends AndromoActivity {

    /**
     * Extra keys a launching intent uses to pass the item. An absent extra reads as null, and its
     * view is then hidden.
     */
    public static final String EXTRA_ACTIVITY_TITLE = "rss_activity_title";
    public static final String EXTRA_TITLE = "rss_item_title";
    public static final String EXTRA_DATE = "rss_item_date";
    public static final String EXTRA_CONTENT = "rss_item_content";
    public static final String EXTRA_LINK = "rss_item_link";

    /**
     * The intent of the feed screen, which up returns to.
     */
    public static final String EXTRA_PARENT_INTENT = "rss_parent_intent";

    /**
     * Static, so every instance of this screen uses the same checker.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker
            = new AndromoActivity.ParentChecker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA_ACTIVITY_TITLE));
        setText(R.id.content_title, intent.getStringExtra(EXTRA_TITLE));
        setText(R.id.content_date, intent.getStringExtra(EXTRA_DATE));
        String content = intent.getStringExtra(EXTRA_CONTENT);
        // Null content stays null instead of going through Html.fromHtml, so setText hides the
        // body. LinkMovementMethod lets taps on links inside the HTML open them.
        TextView contentView = setText(R.id.content_body, content != null ? Html.fromHtml(content) : null);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        final String link = intent.getStringExtra(EXTRA_LINK);
        View openLink = findViewById(R.id.content_open_link);
        // A null or empty link hides the button, so the click handler below is not reachable
        // without a link to trim.
        openLink.setVisibility(TextUtils.isEmpty(link) ? View.GONE : View.VISIBLE);
        openLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim())));
            }
        });
    }

    /**
     * Shows the text in the view, or hides the view when there is none.
     */
    private TextView setText(int viewId, CharSequence text) {
        TextView view = (TextView) findViewById(viewId);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_classic_content);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Intent parent = getIntent().getParcelableExtra(EXTRA_PARENT_INTENT);
        if (parent == null || parent.getComponent() == null) {
            // With no parent intent, or one that names no component, the empty array means no
            // parent class.
            return new String[0];
        }
        return new String[] {parent.getComponent().getClassName()};
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }
}
