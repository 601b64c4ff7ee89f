/*
 * Lists the remote commands available for one vehicle in a grid and sends the one the user
 * confirms. Commands come from WebServiceVelotrack through TaskObterComandos, which a Timer starts
 * every 5 s and which replaces mComandos as a whole. The adapter's getView stops that Timer as
 * soon as it draws a command that is not blocked. Picking a command opens a confirmation dialog,
 * and confirming runs TaskExecutarComando, which marks every command blocked, sends the chosen one
 * and restarts polling.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Comando;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.Serializador;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VeiculoComandosFragment extends Fragment {

    /**
     * Stores the vehicle under "veiculo", the key that onCreate and each polling run deserialize
     * again.
     */
    public static VeiculoComandosFragment newInstance(Veiculo veiculo) {
        Serializador<Veiculo> serializer = new Serializador<Veiculo>();
        VeiculoComandosFragment fragment = new VeiculoComandosFragment();
        Bundle args = new Bundle();
        args.putByteArray("veiculo", serializer.serializarObjeto(veiculo));
        fragment.setArguments(args);
        return fragment;
    }

    private GridView mGridView;
    private Handler mHandler;
    private Veiculo mVeiculo;

    private ProgressDialog mDialogObtendoComandos;
    private ProgressDialog mDialogEnviandoComando;
    private LayoutInflater mInflater;
    private AlertDialog mDialogComando;
    private AlertDialog mAlertDialog;

    private List<Comando> mComandos = new ArrayList<Comando>();
    private WebServiceVelotrack mWebServiceVelotrack;
    private BaseAdapter mAdapter;
    private VelotrackSession mVelotrackSession;
    private Usuario mUsuario;
    /**
     * The command being confirmed or sent. executarComando sets it, and TaskExecutarComando reads
     * it in both doInBackground and onPostExecute.
     */
    private Comando mComando = null;
    private TaskExecutarComando mTaskExecutarComando;
    /**
     * The polling timer. executarComando replaces it with a new one, so the cancel calls in
     * getView and onDestroy reach only the latest timer.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Assigned before the timer starts: its first tick posts through it at once.
        mHandler = new Handler();
        timer = new Timer();
        // There is no initial delay, so one fetch starts at once, next to the one started below
        // when arguments exist. Each tick calls execute from the Timer's thread, not from the main
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TaskObterComandos taskObterComandos = new TaskObterComandos();
                taskObterComandos.execute();
            }
        }, 0, 5000);
        mWebServiceVelotrack = WebServiceVelotrack.getInstance(getActivity());
        mVelotrackSession = VelotrackSession.getInstance(getActivity());
        mInflater = LayoutInflater.from(getActivity());

        startDialogElements();

        mAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Holder holder;
                Comando obj = mComandos.get(position);
                // stop polling once a command is available again
                if (!obj.isBlocked()) {
                    // getView runs for every drawn cell, so the first unblocked cell cancels the
                    // timer. Further cancel calls on the same Timer have no effect, and purge
                    // drops its cancelled tasks.
                    timer.cancel();
                    timer.purge();

                }

                // Cells are recycled. A new view is inflated only when none is passed in, and its
                // Holder is kept as the tag, so findViewById runs once per cell view.
                if (convertView == null) {
                    holder = new Holder();

                    convertView = mInflater.inflate(R.layout.fragment_veiculo_comandos_item, null);
                    holder.comando = (TextView) convertView.findViewById(R.id.nome);
                    holder.loading = (ProgressBar) convertView.findViewById(R.id.progress);
                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                }

                holder.comando.setText(obj.getDescription());

                // Only a non-empty colour is applied, and Color.parseColor throws
                // IllegalArgumentException on a malformed value. With no colour, the cell gets the
                // item layout's own background back.
                if (obj.getButtonCollor() != null && !obj.getButtonCollor().equals("")) {
                    holder.comando.setBackgroundColor(Color.parseColor(obj.getButtonCollor()));
                } else {
                    // The fallback is a fixed colour, so a recycled cell never keeps the colour of
                    // the command it showed before.
                    holder.comando.setBackgroundColor(Color.parseColor("#607D8B"));
                }

                // isLoading is set only locally, in TaskExecutarComando.onPostExecute, so the
                // spinner lasts until the next poll replaces the list.
                if (obj.isLoading()) {
                    holder.loading.setVisibility(View.VISIBLE);
                } else {
                    holder.loading.setVisibility(View.GONE);
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Every item reports id 0, so clicks are resolved by position instead.
                return 0;
            }

            @Override
            public Comando getItem(int position) {
                return mComandos.get(position);
            }

            @Override
            public int getCount() {
                return mComandos.size();
            }
        };
        mAdapter.notifyDataSetChanged();

        // Without arguments, neither the vehicle nor the user is loaded here, and no immediate
        // fetch is started.
        if (getArguments() != null) {
            Serializador<Veiculo> serializer = new Serializador<Veiculo>();

            mVeiculo = serializer.deserializarObjeto(getArguments().getByteArray("veiculo"));

            mVelotrackSession = VelotrackSession.getInstance(getActivity());
            mUsuario = mVelotrackSession.carregar();

            (new TaskObterComandos()).execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_veiculo_comandos, container, false);

        mGridView = (GridView) rootView.findViewById(R.id.grid);
        mGridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // executarComando stores the chosen command in the field.
                Comando comando = mComandos.get(position);
                executarComando(comando);
            }
        });
        mGridView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment is created again when it is shown again, and onCreate starts a new timer.
        timer.cancel();
    }

    private void startDialogElements() {
        mDialogEnviandoComando = new ProgressDialog(getActivity());
        mDialogEnviandoComando.setMessage("Enviando comando, aguarde...");
        mDialogEnviandoComando.setCancelable(false);

        mDialogObtendoComandos = new ProgressDialog(getActivity());
        mDialogObtendoComandos.setMessage("Carregando comandos...");
        mDialogObtendoComandos.setCancelable(false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(false);
        mAlertDialog = alertDialogBuilder.create();
    }

    private void executarComando(Comando comando) {

        if (comando.isBlocked()) {
            // A blocked command only shows the toast and is never sent.
            Toast.makeText(getActivity(), "Comando bloqueado", Toast.LENGTH_SHORT).show();
            return;
        }

        mComando = comando;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // A new dialog is built for every choice, with the command's own confirmation text as its
        // message.
        alertDialogBuilder.setMessage(mComando.getTextConfirm());
        alertDialogBuilder.setTitle("Confirma a execução do comando " + comando.getDescription());
        alertDialogBuilder.setCancelable(false);
        // The empty listener still closes the dialog, because AlertDialog buttons dismiss it after
        // the click; nothing is sent.
        alertDialogBuilder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mTaskExecutarComando != null && (mTaskExecutarComando.getStatus() == AsyncTask.Status.RUNNING
                        || mTaskExecutarComando.getStatus() == AsyncTask.Status.PENDING)) {
                    // A previous send that is still running or waiting is cancelled with
                    // interruption, so its onCancelled runs in place of onPostExecute.
                    mTaskExecutarComando.cancel(true);
                }


                mTaskExecutarComando = new TaskExecutarComando();
                mTaskExecutarComando.execute();
                // Polling restarts because the send's onPreExecute marks every command blocked.
                // The next list from the server replaces those flags, and getView stops this timer
                // once it draws an unblocked command.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TaskObterComandos taskObterComandos = new TaskObterComandos();
                        taskObterComandos.execute();
                    }
                }, 0, 5000);


            }
        });
        mDialogComando = alertDialogBuilder.create();
        mDialogComando.show();
    }

    private class Holder {
        private TextView comando;
        private ProgressBar loading;
    }

    private class TaskObterComandos extends AsyncTask<Void, Void, List<Comando>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isCancelled()) {
                return;
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        protected List<Comando> doInBackground(Void... params) {

            if (isCancelled()) {
                return null;
            }

            // When arguments exist, the vehicle and user are loaded again on each run, so a fetch
            // started by the timer does not depend on onCreate having set the fields first.
            WebServiceVelotrack webServiceVelotrack = WebServiceVelotrack.getInstance(getActivity());
            if (getArguments() != null) {
                Serializador<Veiculo> serializer = new Serializador<Veiculo>();

                mVeiculo = serializer.deserializarObjeto(getArguments().getByteArray("veiculo"));

                mVelotrackSession = VelotrackSession.getInstance(getActivity());
                mUsuario = mVelotrackSession.carregar();
            }

            // The whole list is replaced, on the main thread, so colours and loading flags set
            // locally are overwritten by the server's values at each poll.
            return webServiceVelotrack.obterComandos(mUsuario.getDescUidRetorno(), mUsuario.getCustomerId(),
                    mVeiculo.getIdDevice());
        }

        @Override
        protected void onPostExecute(List<Comando> result) {
            super.onPostExecute(result);

            // Hidden before the cancellation check, so the dialog is closed even when the result
            // is thrown away.
            mDialogObtendoComandos.hide();

            if (isCancelled()) {
                return;
            }

            // Assigned by reference. notifyDataSetChanged then redraws each cell through getView,
            // which is where polling may stop.
            mComandos = result;
            mAdapter.notifyDataSetChanged();
        }
    }

    private class TaskExecutarComando extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            // Posted rather than run directly, so the dialog and the flags change after
            // onPreExecute returns. While every command is blocked, a tap in executarComando only
            // shows the toast.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialogEnviandoComando.show();
                    for (Comando comando : mComandos) {
                        comando.setBlocked(true);

                    }
                }
            });
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            return mWebServiceVelotrack.executarComando(
                    mUsuario.getId(),
                    mUsuario.getDescUidRetorno(),
                    mUsuario.getCustomerId(),
                    mVeiculo.getIdDevice(),
                    mComando.getCommandText(),
                    mComando.getIdModelCommand());
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            super.onPostExecute(result);

            for (Comando comando : mComandos) {

                // A command matches when both its model id and its command text equal those of the
                // sent command; every match is tinted and shows the spinner.
                if (comando.getIdModelCommand() == mComando.getIdModelCommand() &&
                        comando.getCommandText().equals(mComando.getCommandText())) {
                    Log.i("velotrack", "achou comando");

                    comando.setButtonCollor("#68adde");
                    comando.setLoading(true);
                }
            }

            // A null result, or one without "msg", throws here and is caught. The sending dialog
            // is hidden then too.
            try {
                final String msg = result.getString("msg");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDialogEnviandoComando.hide();
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                mDialogEnviandoComando.hide();
            }


            // Runs after both the success path and the failure path, so the tinted, loading cell
            // appears either way.
            mAdapter.notifyDataSetChanged();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Only the sending dialog is closed. The commands stay blocked until the next poll
            // brings fresh flags.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDialogEnviandoComando.hide();
                }
            });
        }
    }
}
