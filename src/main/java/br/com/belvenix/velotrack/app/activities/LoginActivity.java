/*
 * Signs a user in: a saved session skips the form and opens PrincipalActivity, otherwise a
 * TaskLogin checks the typed username and password through WebServiceVelotrack off the main
 * thread. Whether a terms checkbox must be ticked depends on whether the url_registro string is
 * empty. Every UI change from the task is posted to mHandler, created on the main thread in
 * onCreate, so the progress dialog, error text and navigation run there in the order they were
 * posted. Only the username is remembered in private preferences between launches.
 */
package br.com.belvenix.velotrack.app.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.GCMUtil;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.io.IOException;

public class LoginActivity extends AppCompatActivity implements VelotrackInterface {

	private WebServiceVelotrack mWebServiceVelotrack;
	private VelotrackSession mVelotrackSession;
	private EditText mCampoUsuario;
	private EditText mCampoSenha;
	private TextView mMsgErro;
    private Usuario mUsuario;
    private CheckBox mAceiteCheckBox;
    private Button mOpenTermsbutton;
	private TaskLogin mTaskLogin;
    private ProgressDialog mDialogAguarde;
    private Button mBotaoAcessar;
    private Button mBotaoRegistrarAparelho;
    private GCMUtil gcm;

	private Handler mHandler;

    /**
     * Keys in the per-class preferences file; PASS_KEY is only ever removed, never written.
     */
    final private String USER_KEY = "0";
    final private String PASS_KEY = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        mWebServiceVelotrack = WebServiceVelotrack.getInstance(this);
		mHandler = new Handler();


        mVelotrackSession = VelotrackSession.getInstance(this);
        // Only a fresh start checks the stored session; on recreation, for example after rotation,
        // the form is shown again and mUsuario stays null.
        if(savedInstanceState == null){
            mUsuario = mVelotrackSession.carregar();

            // Any id other than -1 is taken as a signed-in user; logou posts the screen switch, so
            // it runs after onCreate has finished building the views.
            if(mUsuario.getId() != -1){
                logou();
            }
        }

        startViewElements();
        startDialogElements();

	}

    private void startDialogElements(){
        // setCancelable(false) keeps Back from closing the wait dialog; only the hide and dismiss
        // calls in this class close it.
        mDialogAguarde = new ProgressDialog(this);
        mDialogAguarde.setMessage(getResources().getString(R.string.aguarde));
        mDialogAguarde.setCancelable(false);
    }

    private void startViewElements(){

        mBotaoAcessar = (Button)findViewById(R.id.botao_acessar);
        mBotaoAcessar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        mBotaoRegistrarAparelho = (Button)findViewById(R.id.botao_registrar_device);
        mBotaoRegistrarAparelho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries one fixed browser package first; if that app is missing, startActivity
                // throws ActivityNotFoundException and the intent is retried with no package, so
                // any app that views the URL can take it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://registro.example"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setPackage("com.android.chrome");
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    i.setPackage(null);
                    startActivity(i);
                }

            }
        });


        LinearLayout termsLayout = (LinearLayout) findViewById(R.id.terms_layout);
        mOpenTermsbutton = (Button)findViewById(R.id.openTermsbutton);
        mOpenTermsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTerms();
            }
        });

        // An empty url_registro turns the terms feature off: the terms row disappears, and login
        // no longer needs the checkbox.
        if(!getString(R.string.url_registro).equals("")){
            mBotaoRegistrarAparelho.setVisibility(View.VISIBLE);


        }else{

            termsLayout.setVisibility(View.GONE);
        }

        mAceiteCheckBox = (CheckBox) findViewById(R.id.aceiteCheckBox);

		mCampoUsuario = (EditText) findViewById(R.id.campo_usuario);
        mCampoUsuario.clearFocus();
		mCampoSenha = (EditText) findViewById(R.id.campo_senha);

		mMsgErro = (TextView) findViewById(R.id.msg_erro);
        // Must run after mCampoUsuario is found, since it fills that field with the last username
        // saved by storeUserAndPass, or with an empty string.
        loadUserAndPass();

		// Define a opção enviar do teclado como login
		mCampoSenha.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done/Go on the password field starts login only if the terms box is ticked, or
				// when there are no terms. Otherwise it just hides the keyboard. Returning true
				// consumes the key either way.
				if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if(mAceiteCheckBox.isChecked() || getString(R.string.url_registro).equals("")){
                        login();
                    }else{
                        hideSoftKeyboard();
                    }

					return true;
				}
				return false;
			}
		});
    }

    private void storeUserAndPass(String u, String p){
        // The file is named after the class's simple name; only the username is written and any
        // PASS_KEY entry is dropped, so the password is never kept. apply() updates memory at once
        // and writes to disk in the background.
        SharedPreferences.Editor editor = getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE).edit();
        editor.putString(USER_KEY, u);
        editor.remove(PASS_KEY);
        editor.apply();
    }

    private void loadUserAndPass(){
        SharedPreferences prefs = getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
        mCampoUsuario.setText(prefs.getString(USER_KEY, ""));
    }



	private void login() {
        mMsgErro.setVisibility(View.INVISIBLE);

        if(getString(R.string.url_registro).equals("")){
            // A task still pending or running is cancelled before a new one starts, so a second
            // tap replaces the first attempt; the old task's isCancelled checks stop it at its
            // next check.
            if(mTaskLogin != null && (mTaskLogin.getStatus() == AsyncTask.Status.RUNNING || mTaskLogin.getStatus() == AsyncTask.Status.PENDING)) {
                mTaskLogin.cancel(true);
            }

            mTaskLogin = new TaskLogin();
            mTaskLogin.execute();


        }else{


            // With terms enabled the box must be ticked; otherwise the checkbox error shows and no
            // task starts.
            if(mAceiteCheckBox.isChecked()) {
                if (mTaskLogin != null && (mTaskLogin.getStatus() == AsyncTask.Status.RUNNING || mTaskLogin.getStatus() == AsyncTask.Status.PENDING)) {
                    mTaskLogin.cancel(true);
                }
                hideSoftKeyboard();
                mTaskLogin = new TaskLogin();
                mTaskLogin.execute();
            } else {
                mMsgErro.setText(R.string.texto_erro_checkbox);
                mMsgErro.setVisibility(View.VISIBLE);
                mDialogAguarde.hide();
            }
        }
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	private void logou() {
        mVelotrackSession.carregar();
		mHandler.post(new Runnable() {

			@Override
			public void run() {

                    Intent telaPrincipalIntent = new Intent();
                    telaPrincipalIntent.setClass(getApplicationContext(), PrincipalActivity.class);
                    // finish() takes the login screen off the back stack, so Back from
                    // PrincipalActivity does not return here.
                    telaPrincipalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(telaPrincipalIntent);
                    finish();

			}

		});

	}

	private void naoLogou() {
        // Clears the stored session, then posts the error text and the dialog hide, because this
        // is also called from doInBackground.
        mVelotrackSession.sair();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mMsgErro.setText(R.string.texto_erro_login);
                mMsgErro.setVisibility(View.VISIBLE);
				mDialogAguarde.hide();
			}
		});

	}

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the progress dialog from outliving the activity's window.
        if(mDialogAguarde != null)
            mDialogAguarde.dismiss();
    }

    private void showErrorDialog(String msg, String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setCancelable(true);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    private class TaskLogin extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Show is posted rather than called directly; because naoLogou also posts, on empty
			// fields the show runs first and the later hide leaves the dialog closed.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDialogAguarde.show();
				}
			});

            String email = mCampoUsuario.getText().toString();
            String senha = mCampoSenha.getText().toString();
            // Empty username or password fails at once without a network call: naoLogou shows the
            // error, and cancel(true) makes doInBackground's isCancelled check return before
            // login.
            if(email.equals("") || senha.equals("")){
				naoLogou();
				this.cancel(true);
			}
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					naoLogou();
					Toast.makeText(LoginActivity.this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
				}
			};
		}

		@Override
		protected Void doInBackground(Void... args) {
		
			try {
				
				// Coleta Usuário e senha
				String usuario = mCampoUsuario.getText().toString();
				String senha = mCampoSenha.getText().toString();

				//Se for cancelado, aborta
				if(isCancelled())
					return null;

				// Tenta realizar o Login
				boolean bolLogin = mWebServiceVelotrack.login(usuario, senha);

				// On success the username is saved and logou opens the main screen; on failure
				// naoLogou clears the session and shows the error. Each branch is skipped if the
				// task was cancelled meanwhile, for example by a new tap on the login button.
				if(bolLogin) {

					if (isCancelled()) {
						return null;
					}

                    storeUserAndPass(usuario, senha);

					logou();

				} else {
					if (isCancelled()) {
						return null;
					}

					naoLogou();
				}

				if (isCancelled()) {
					return null;
				}

			} catch (IOException e){
				// A network IOException only shows a toast; the error text is not set, and
				// onPostExecute still hides the dialog.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LoginActivity.this, "Verifique sua conexão com a internet", Toast.LENGTH_LONG).show();
					}
				});
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onPostExecute runs only for tasks that were not cancelled, so a cancelled attempt
			// leaves hiding the dialog to naoLogou or to the task that replaced it.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDialogAguarde.hide();
				}
			});
		}

	}

    private void openTerms(){
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The terms PDF is opened through an online document viewer URL typed as text/html, so a
        // browser handles it.
        Uri uri = Uri.parse("http://docs.google.com/viewer?url=" + "https://termos.example/termodeuso/termo.pdf");
        i.setDataAndType(uri,"text/html");
        startActivity(i);
    }

    public void hideSoftKeyboard() {
        // The window token comes from the focused view, so with nothing focused there is no
        // keyboard to hide.
        if(getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
