package com.valleza;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details, which the screen can cancel: a cancelled task tells
 * its listener nothing.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
