/*
 * On create, reads class names from the launcher_screens array and keeps only those that load and
 * are declared activities. It lists their titles, filling the screens list and the adapter's
 * titles in step, so a tapped position indexes the matching class. The setContentView() override
 * names the layout whose main_list is looked up after super.onCreate.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's screens by their titles and opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    private final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> titles = new ArrayList<>();
        for (String name : getResources().getStringArray(R.array.launcher_screens)) {
            Class<?> screen = findScreen(name);
            if (screen != null) {
                // Adding to both lists together keeps list position i pointing at screens.get(i).
                // A skipped name moves every later entry up one place in both lists.
                screens.add(screen);
                titles.add(getScreenTitle(screen));
            }
        }
        ListView list = (ListView) findViewById(R.id.main_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, screens.get(position)));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_activity);
    }

    /**
     * @return The screen's class if it is built and declared in the manifest, else null.
     */
    private Class<?> findScreen(String className) {
        try {
            Class<?> screen = Class.forName(className);
            // This throws NameNotFoundException for a class that exists but is not declared in the
            // manifest. Such a class is left out instead of being offered where startActivity
            // would fail.
            getPackageManager().getActivityInfo(new ComponentName(this, screen), 0);
            return screen;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return The screen's string <SimpleName>_activity_title, or its class name if it has none.
     */
    private String getScreenTitle(Class<?> screen) {
        // getIdentifier returns 0 when no such string exists. For example, MainActivity looks up
        // MainActivity_activity_title and falls back to "MainActivity".
        int id = getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", getPackageName());
        return id != 0 ? getString(id) : screen.getSimpleName();
    }
}
