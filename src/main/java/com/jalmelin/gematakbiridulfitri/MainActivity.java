/*
 * Builds a one-column list whose row i shows the string TITLES[i]; tapping that row starts the
 * activity named by the package name plus SECTIONS[i].
 */
package com.jalmelin.gematakbiridulfitri;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio sections by their titles and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * SECTIONS and TITLES are parallel, since a list position indexes both, so they must keep the
     * same length and order, or a tap opens the wrong section or goes out of bounds.
     */
    static final String[] SECTIONS = {"Audio530631", "Audio530632", "Audio530635", "Audio530636",
            "Audio530638", "Audio530639", "Audio530640"};
    private static final int[] TITLES = {R.string.Audio530631_activity_title,
            R.string.Audio530632_activity_title, R.string.Audio530635_activity_title,
            R.string.Audio530636_activity_title, R.string.Audio530638_activity_title,
            R.string.Audio530639_activity_title, R.string.Audio530640_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(TITLES[i]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The class name is built when the row is tapped, e.g. position 2 gives the package name +
        // ".Audio530635"; startActivity throws if no such activity is declared in the manifest.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent().setClassName(this, getPackageName() + "." + SECTIONS[position])));
        setContentView(list);
    }
}
