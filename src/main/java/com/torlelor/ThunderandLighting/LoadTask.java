package com.torlelor.ThunderandLighting;

import android.os.AsyncTask;

/**
 * A track-info fetch that runs in the background and can be cancelled while it runs.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
