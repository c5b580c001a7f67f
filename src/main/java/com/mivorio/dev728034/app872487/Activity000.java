/*
 * Shows a full-screen list of screen titles and, when one is tapped, starts the activity whose
 * class name sits at the same position in a parallel array.
 */
package com.mivorio.dev728034.app872487;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Activity 000, the launcher: lists the app's screens by title and opens the one tapped.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes activity_000_screens directly, so that array must list one
        // class name for each title, in the same order.
        startActivity(new Intent().setClassName(this,
                getResources().getStringArray(R.array.activity_000_screens)[position]));
    }
}
