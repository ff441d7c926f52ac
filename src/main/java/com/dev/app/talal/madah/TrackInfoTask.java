package com.dev.app.talal.madah;

import android.os.AsyncTask;

/** A task that fetches a track's info; the screens keep one to cancel it. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
