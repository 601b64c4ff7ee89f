/*
 * Base activity offering setup and loading-dialog helpers to subclasses. initActivity sets up the
 * handler, up arrow and inflater, and loadSession checks the session, then loads the logged-in
 * user. Loading dialogs follow a fixed order: a startLoading overload builds a non-cancelable
 * dialog without showing it, and only then can showLoading and hideLoading use it.
 */
package br.com.belvenix.velotrack.app.activities;

import android.app.ProgressDialog;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

public class VelotrackBaseActivity extends AppCompatActivity implements VelotrackInterface{

    protected Usuario usuarioLogado;
    protected LayoutInflater mInflater;
    protected Handler mHandler;
    protected VelotrackSession mVelotrackSession;
    protected WebServiceVelotrack mWebServiceVelotrack;
    protected Menu mMenu;

    private ProgressDialog mDialogCarregando;

    protected void initActivity(){
        mHandler = new Handler();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mInflater = LayoutInflater.from(this);
    }

    protected void loadSession() {
        mWebServiceVelotrack = WebServiceVelotrack.getInstance(this);

        mVelotrackSession = VelotrackSession.getInstance(this);
        mVelotrackSession.check();
        // The user is loaded through the application context, not the activity.
        usuarioLogado = VelotrackSession.getInstance(VelotrackBaseActivity.this.getApplicationContext())
                .carregar();
    }

    public void startLoading(){
        // The dialog is created but not shown; showLoading shows it.
        mDialogCarregando = new ProgressDialog(this);
        mDialogCarregando.setMessage(getString(R.string.obtendo_informacoes_aguarde));
        mDialogCarregando.setCancelable(false);
    }

    public void startLoading(String loadingText){
        mDialogCarregando = new ProgressDialog(this);
        mDialogCarregando.setMessage(loadingText);
        mDialogCarregando.setCancelable(false);
    }

    public void showLoading(){
        mDialogCarregando.show();
    }

    /**
     * Changes the message of the existing dialog before showing it, so a startLoading call must
     * come first.
     */
    public void showLoading(String loadingText){
        mDialogCarregando.setMessage(loadingText);
        mDialogCarregando.show();
    }

    public void hideLoading(){
        mDialogCarregando.dismiss();
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    private void controlarActionBar() {
        supportInvalidateOptionsMenu();
    }

}
