package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.widget.AdapterView;

/**
 * Base dashboard activity for screens that show a list and react to item clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
