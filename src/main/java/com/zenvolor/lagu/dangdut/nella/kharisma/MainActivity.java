/*
 * Fills the launcher list from the dashboard_titles array and, on a tap, starts the activity whose
 * class name sits at the same position in dashboard_classes, so the two arrays must stay in the
 * same order.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by title and opens the one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        // The activity itself handles taps through onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // The tapped position indexes dashboard_classes directly, so a titles array longer than
        // the classes array throws ArrayIndexOutOfBoundsException here.
        intent.setClassName(this, getResources().getStringArray(R.array.dashboard_classes)[position]);
        startActivity(intent);
    }
}
