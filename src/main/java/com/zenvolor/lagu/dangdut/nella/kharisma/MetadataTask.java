package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs in the background and reports on the main thread; the screens keep
 * the running one so that they can stop it with cancel(true). A cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
