/*
 * Sets up, in onCreate, a Handler, a confirmation AlertDialog and a ProgressDialog for subclasses
 * to reach through the protected fields. None of them is shown here, so each subclass decides when
 * to show or dismiss them.
 */
package br.com.belvenix.velotrack.app.components;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

public class DefaultFragment extends Fragment {

    protected Handler mHandler;
    protected AlertDialog mAlertDialog;
    protected ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it is bound to the looper of the thread running the lifecycle
        // callback, which is the main thread.
        mHandler = new Handler();


        /**
         * declara alertDialog
         */
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage("Confirmação");
        mAlertDialog = alertDialogBuilder.create();

        /**
         * declara progressDialog
         */
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Aguarde, obtendo informações...");
        // Not cancelable, so Back does not close it; whoever shows it must also hide it.
        mProgressDialog.setCancelable(false);


    }


}
