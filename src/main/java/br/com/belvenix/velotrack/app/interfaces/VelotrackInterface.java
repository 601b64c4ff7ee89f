package br.com.belvenix.velotrack.app.interfaces;

import android.os.Handler;

/**
 * A screen that hands out the Handler of its main thread, through which work from other threads
 * changes its views.
 */
public interface VelotrackInterface {
    Handler getHandler();
}
