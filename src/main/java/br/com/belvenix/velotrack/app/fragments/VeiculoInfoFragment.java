/*
 * Shows one vehicle's details after refreshing them from the web service. onCreate deserializes
 * the vehicle from the arguments, swaps in the session cache's copy when one exists for the same
 * vehicle code, and starts TaskCarregarDados. The layout stays invisible until the task succeeds
 * and populate fills it; on failure the host VeiculoActivity is told to go back. The task posts
 * all its view and dialog work through mHandler, showing mProgressDialog before the call and
 * dismissing it afterwards.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.VeiculoActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.components.DefaultFragment;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.Serializador;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

public class VeiculoInfoFragment extends DefaultFragment{

    private Veiculo mVeiculo;
    private View mView;

    public static VeiculoInfoFragment newInstance(Veiculo v) {

		Serializador<Veiculo> serializador = new Serializador<>();
		
		VeiculoInfoFragment fragment = new VeiculoInfoFragment();
		Bundle args = new Bundle();

		args.putByteArray("veiculo", serializador.serializarObjeto(v));
		
		fragment.setArguments(args);
		return fragment;
	}

	public VeiculoInfoFragment() {
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Serializador<Veiculo> serializador = new Serializador<Veiculo>();
            mVeiculo = serializador.deserializarObjeto(
                getArguments().getByteArray("veiculo")
            );

            //Buscando a cópia do veículo na sessão
            SessionCache s = SessionCache.getInstance();
            // Prefers the cached copy, looked up by vehicle code, over the serialized one; if the
            // cache has no copy, the deserialized vehicle is kept.
            Veiculo v = s.getVeiculo(mVeiculo.getVehicleCode());
            if (v != null) {
                mVeiculo = v;
            }

            // The load starts here, before onCreateView, and only when arguments are present.
            new TaskCarregarDados().execute();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_veiculo_info, container, false);
        // Hidden so empty fields are not seen while loading; populate or the failure path makes
        // the layout visible.
        mView.setVisibility(View.INVISIBLE);
		return mView;
	}

    /**
     * Copies each vehicle field into its text view by id and then shows the layout; it depends on
     * mView having been set by onCreateView.
     */
    private void populate(){
        ((TextView) mView.findViewById(R.id.data)).setText(mVeiculo.getCommandDate());
        ((TextView) mView.findViewById(R.id.veiculo)).setText(mVeiculo.getVehicleCode());
        ((TextView) mView.findViewById(R.id.motorista)).setText(mVeiculo.getDriver());
        ((TextView) mView.findViewById(R.id.ligado)).setText(mVeiculo.getConnected());
        ((TextView) mView.findViewById(R.id.velocidade)).setText(mVeiculo.getSpeed());
        ((TextView) mView.findViewById(R.id.tipo)).setText(mVeiculo.getRecordType());
        ((TextView) mView.findViewById(R.id.tempo)).setText(mVeiculo.getHour());
        ((TextView) mView.findViewById(R.id.odometro)).setText(mVeiculo.getOdometer());
        ((TextView) mView.findViewById(R.id.address)).setText(mVeiculo.getAddress());

        mView.setVisibility(View.VISIBLE);
    }

    private class TaskCarregarDados extends AsyncTask<Void,Void,Veiculo>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Posted through mHandler rather than calling the progress dialog directly from the
            // task callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setMessage("Aguarde, obtendo informações...");
                    mProgressDialog.show();
                }
            });
        }

        @Override
        protected Veiculo doInBackground(Void... params) {
            // Loads the stored user to get the session id and customer id that the info call
            // needs, along with the vehicle's device id; the vehicle object itself is also passed
            // to the call.
            Usuario u = VelotrackSession.getInstance(getActivity()).carregar();
            final boolean res = WebServiceVelotrack.getInstance(getActivity()).info(u.getDescUidRetorno(), u.getCustomerId(), mVeiculo.getIdDevice(), mVeiculo);

            // doInBackground runs off the UI thread, so the outcome is applied through mHandler.
            // On success the view is filled; on failure VeiculoActivity is asked to go back, and
            // if no activity is attached the view is simply made visible.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (res) {
                        populate();
                    }
                    else{
                        FragmentActivity a = getActivity();
                        if(a!=null) {
                            ((VeiculoActivity) a).voltar();
                        }
                        else{
                            mView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            // Not null whenever the fragment was built with arguments, which is what lets
            // onPostExecute dismiss the progress dialog.
            return mVeiculo;
        }

        @Override
        protected void onPostExecute(final Veiculo veiculo) {
            super.onPostExecute(veiculo);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Whether the dialog is dismissed depends only on the returned vehicle, not on
                    // whether the service call succeeded.
                    if (veiculo != null) {
                        mProgressDialog.dismiss();
                    }
                }
            });
        }
    }
}
