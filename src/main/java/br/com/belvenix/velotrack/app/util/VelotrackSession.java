/*
 * Keeps the logged user's four fields in a private preferences file so a login outlasts restarts
 * of the app, and hands out one shared instance per application context. salvar writes the fields,
 * carregar reads them back with -1 and empty defaults, and sair clears them. check relies on
 * carregar's -1 id to send the user to the login screen.
 */
package br.com.belvenix.velotrack.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.belvenix.velotrack.app.activities.LoginActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;

/**
 * The logged user, kept in SharedPreferences between starts of the app.
 */
public class VelotrackSession {

    private static VelotrackSession instance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private VelotrackSession(Context context) {
        // The application context is stored rather than the caller's, so the long-lived instance
        // never holds the activity passed in, and getInstance compares against this value.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences("VelotrackSession", Context.MODE_PRIVATE);
    }

    public static synchronized VelotrackSession getInstance(Context context) {
        // A new application context (a new run of the app) gets a new instance; a caller with no
        // context gets the running one.
        if (instance == null || context != null && instance.mContext != context.getApplicationContext()) {
            instance = new VelotrackSession(context);
        }
        return instance;
    }

    public void salvar(Usuario usuario) {
        // commit writes synchronously, so a carregar right after this call already sees the user.
        mPrefs.edit()
                .putInt("id", usuario.getId())
                .putString("descUidRetorno", usuario.getDescUidRetorno())
                .putInt("customerId", usuario.getCustomerId())
                .putString("customerColor", usuario.getCustomerColor())
                .commit();
    }

    /** The stored user; its id is -1 when nobody is logged in. */
    public Usuario carregar() {
        return new Usuario(mPrefs.getInt("id", -1), mPrefs.getString("descUidRetorno", ""),
                mPrefs.getInt("customerId", -1), mPrefs.getString("customerColor", ""));
    }

    public void sair() {
        // Clearing the whole file removes the id, so carregar returns -1 afterwards and check
        // redirects to login.
        mPrefs.edit().clear().commit();
    }

    /** Sends to the login screen when nobody is logged in. */
    public void check() {
        if (carregar().getId() == -1) {
            Intent login = new Intent(mContext, LoginActivity.class);
            // NEW_TASK is required because mContext is the application context, not an activity;
            // CLEAR_TOP drops any screens above an existing login screen.
            login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(login);
        }
    }
}
