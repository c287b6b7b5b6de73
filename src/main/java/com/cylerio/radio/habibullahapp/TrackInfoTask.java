package com.cylerio.radio.habibullahapp;

import android.os.AsyncTask;

/**
 * Base of the track info fetches; results are delivered on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
