package com.syvetro.os;

import android.os.AsyncTask;

/**
 * The library's base for background tasks; it runs as android.os.AsyncTask does.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
}
