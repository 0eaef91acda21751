package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.widget.AdapterView;

/**
 * Base activity for screens that show a list and react to item clicks.
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
