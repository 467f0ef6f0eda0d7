package com.mivorio.dev546104.app962101;

import android.os.AsyncTask;

/**
 * A task that looks up the info of one track for the track info dialog. The screens keep the
 * running one so that they can cancel it.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
