/*
 * Shows six buttons, one per status category. A click passes the matching category key
 * ("status_smc", "status_smpt", "status_digital", "status_analogico", "status_bateria" or
 * "status_temperatura") to the hosting activity through
 * OnVeiculoStatusFragmentInteractionListener. These are the same keys
 * VeiculoStatusDetalhesFragment branches on. The vehicle arrives serialized under "veiculo" and is
 * rebuilt in onCreate. The listener is taken from the activity in onAttach and cleared in
 * onDetach, so clicks reach the host only while the fragment is attached.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.components.SquaredImageButtonView;
import br.com.belvenix.velotrack.app.util.Serializador;

/**
 * A simple {@link Fragment} subclass. Activities that create an instance of
 * this fragment must implement the
 * {@link VeiculoStatusFragment.OnVeiculoStatusFragmentInteractionListener}
 * interface to handle interaction events. Use the
 * {@link VeiculoStatusFragment#newInstance} factory method to create an
 * instance of this fragment.
 * 
 */
public class VeiculoStatusFragment extends Fragment implements View.OnClickListener {

	private Veiculo mVeiculo;

	private OnVeiculoStatusFragmentInteractionListener mListener;

	public VeiculoStatusFragment() {
	}

	/**
	 * Serializes the vehicle with Serializador into the arguments under "veiculo", which onCreate
	 * reads back.
	 */
	public static VeiculoStatusFragment newInstance(Veiculo veiculo) {
		VeiculoStatusFragment fragment = new VeiculoStatusFragment();
		Serializador<Veiculo> s = new Serializador<Veiculo>();
		Bundle args = new Bundle();
		args.putByteArray("veiculo", s.serializarObjeto(veiculo));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			Serializador<Veiculo> s = new Serializador<Veiculo>();
			mVeiculo = s.deserializarObjeto(getArguments().getByteArray("veiculo"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_veiculo_status, container, false);

		SquaredImageButtonView smc = (SquaredImageButtonView) view.findViewById(R.id.botao_smc);
		smc.setOnClickListener(this);
		SquaredImageButtonView bateria = (SquaredImageButtonView) view.findViewById(R.id.botao_bateria);
		bateria.setOnClickListener(this);
		SquaredImageButtonView digital = (SquaredImageButtonView) view.findViewById(R.id.botao_digital);
		digital.setOnClickListener(this);
		SquaredImageButtonView analogico = (SquaredImageButtonView) view.findViewById(R.id.botao_analogico);
		analogico.setOnClickListener(this);
		SquaredImageButtonView temperatura = (SquaredImageButtonView) view.findViewById(R.id.botao_temperatura);
		temperatura.setOnClickListener(this);
		SquaredImageButtonView smpt = (SquaredImageButtonView) view.findViewById(R.id.botao_smpt);
		smpt.setOnClickListener(this);

		return view;
	}

	/**
	 * A host that doesn't implement the listener makes attachment fail with a ClassCastException
	 * naming that activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnVeiculoStatusFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnVeiculoStatusFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the activity once the fragment leaves it.
		mListener = null;
	}

	/**
	 * Maps each button id to its category key; clicks from views with any other id are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.botao_smc:
			mListener.onVeiculoStatusFragmentInteraction("status_smc");
			break;
		case R.id.botao_smpt:
			mListener.onVeiculoStatusFragmentInteraction("status_smpt");
			break;
		case R.id.botao_digital:
			mListener.onVeiculoStatusFragmentInteraction("status_digital");
			break;
		case R.id.botao_analogico:
			mListener.onVeiculoStatusFragmentInteraction("status_analogico");
			break;
		case R.id.botao_bateria:
			mListener.onVeiculoStatusFragmentInteraction("status_bateria");
			break;
		case R.id.botao_temperatura:
			mListener.onVeiculoStatusFragmentInteraction("status_temperatura");
			break;
		}
	}

	/**
	 * Receives the category key of the pressed button as tipo.
	 */
	public interface OnVeiculoStatusFragmentInteractionListener {
		public void onVeiculoStatusFragmentInteraction(String tipo);
	}

}
