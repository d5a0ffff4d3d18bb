/*
 * Builds the home screen in code: onCreate turns each title resource into text, shows the texts in
 * one ListView, and a tap passes the row's position to open. PAGES and TITLES are parallel, so one
 * position picks both a row's text and the page it opens.
 */
package com.mivorio.dev603083.app975210;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home: lists its pages by their titles and opens the chosen one.
 */
public class Activity000 extends AppCompatActivity {

    /**
     * Each entry must be the simple name of an activity class in the package given by
     * getPackageName, except Market317276, which open handles apart; keep the order in step with
     * TITLES.
     */
    static final String[] PAGES = {
            "Audio534401", "Audio534405", "Audio534430", "Audio534443", "Audio534515",
            "Audio534516", "Custompage871459", "Market317276"
    };
    /**
     * Same length and order as PAGES: entry i is the text of row i, and tapping row i opens
     * PAGES[i].
     */
    static final int[] TITLES = {
            R.string.Audio534401_activity_title, R.string.Audio534405_activity_title,
            R.string.Audio534430_activity_title, R.string.Audio534443_activity_title,
            R.string.Audio534515_activity_title, R.string.Audio534516_activity_title,
            R.string.Custompage871459_activity_title, R.string.Market317276_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(position);
            }
        });
        setContentView(list);
    }

    void open(int position) {
        // Market317276 is not started as an activity by name; its own runIntent decides what
        // opens.
        if ("Market317276".equals(PAGES[position])) {
            new Market317276().runIntent(this);
        } else {
            // Example: position 0 starts the class named getPackageName() + ".Audio534401".
            startActivity(new Intent().setClassName(this, getPackageName() + "." + PAGES[position]));
        }
    }
}
