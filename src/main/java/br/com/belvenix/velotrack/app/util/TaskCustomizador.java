package br.com.belvenix.velotrack.app.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;

/**
 * Gives a screen the customer's look: its action bar takes the customer's colour that login
 * returned. The activity must implement VelotrackInterface; the change goes through its Handler.
 */
public class TaskCustomizador extends AsyncTask<AppCompatActivity, Void, Void> {

    @Override
    protected Void doInBackground(AppCompatActivity... activities) {
        final AppCompatActivity activity = activities[0];
        final String cor = VelotrackSession.getInstance(activity).carregar().getCustomerColor();
        if (cor == null || cor.equals("")) {
            return null;
        }

        ((VelotrackInterface) activity).getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(cor)));
                }
            }
        });
        return null;
    }
}
