/*
 * Runs the app under Robolectric as a manual tool rather than an assertion test. It starts a
 * StubServer over stubs/www, opens the launcher through SystemPart and prints the visible text of
 * each window. The screen and tap system properties choose an optional second screen and a row to
 * tap. The finally block closes SystemPart before stopping the server.
 */
package com.welletec.biblia.nvi.emportugues;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welletec.biblia.nvi.emportugues.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start: runs the launcher under Robolectric, with the stand-in server serving
 * stubs/www on port 8089, and prints what it shows. With -Dscreen=ClassName it then taps that
 * screen in the launcher and prints the screen; with -Dtap=N it also taps row N of the screen.
 * Not part of the test run; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File("stubs/www"), 8089);
        server.start();
        SystemPart system = new SystemPart();
        try {
            Activity launcher = system.launcher().get();
            // The launcher is laid out 12000 pixels tall so that a long list has room to create
            // all its rows before printing.
            layout(launcher, 12000);
            print(launcher);
            String screen = System.getProperty("screen");
            if (screen != null && !screen.isEmpty()) {
                Activity activity = system.open(launcher, screen).get();
                layout(activity, 2400);
                print(activity);
                String tap = System.getProperty("tap");
                if (tap != null && !tap.isEmpty()) {
                    RecyclerView list = activity.findViewById(R.id.recycler);
                    // getChildAt counts laid-out child views, not adapter positions, so N must be
                    // a row that fits on the 2400-pixel screen; a larger N gives null and a
                    // NullPointerException.
                    list.getChildAt(Integer.parseInt(tap)).performClick();
                    system.pump();
                    print(activity);
                }
            }
        } finally {
            system.close();
            server.stop();
        }
    }

    /** Lays the window out on a screen 1080 pixels wide and the given height, so its rows show. */
    private static void layout(Activity activity, int height) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, height);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Returning here also skips the children, so nothing inside a hidden or gone view is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence description = view.getContentDescription();
            // Text takes priority. A TextView without text is printed as its content description
            // in brackets, and only when it is clickable, as an icon button is.
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            } else if (description != null && view.isClickable()) {
                System.out.println(indent + "[" + description + "]");
            }
        } else if (view.getContentDescription() != null && view.isClickable()) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Indentation grows only for the children of a RecyclerView, so list rows stand
                // out while other nesting prints flat.
                print(group.getChildAt(i), view instanceof RecyclerView ? indent + "  " : indent);
            }
        }
    }
}
