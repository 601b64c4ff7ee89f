/*
 * Shows one category of a vehicle's status readings as a list: tire sensors (SMPT), SMC sensors,
 * digital inputs, analog inputs, battery or temperature, chosen by the "tipo" key passed in the
 * arguments. onCreate rebuilds the vehicle from its serialized bytes, swaps in the SessionCache
 * copy for the same vehicle code when there is one, builds the adapter and starts
 * TaskCarregarDados. The task calls the web service for the selected category only when the
 * vehicle's matching has-flag is false. Back on the main thread, it either sends the activity back
 * through voltar or sets mCarregado and shows the header for that category. Until mCarregado is
 * set, the adapter reports no rows.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.VeiculoActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.bean.medidores.Battery;
import br.com.belvenix.velotrack.app.bean.medidores.DigitalAnalog;
import br.com.belvenix.velotrack.app.bean.medidores.Smc;
import br.com.belvenix.velotrack.app.bean.medidores.Smpt;
import br.com.belvenix.velotrack.app.bean.medidores.Temperature;
import br.com.belvenix.velotrack.app.components.DefaultFragment;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.Serializador;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

public class VeiculoStatusDetalhesFragment extends DefaultFragment {

	// Views
	private LayoutInflater mInflater;
	/**
	 * Filled in onCreateView, which attaches mAdapter to it.
	 */
	private ListView mLista;
	/**
	 * Root of the inflated layout; exibirTipoCorreto looks up the six header views from it.
	 */
	private View mView;
	/**
	 * Created in onCreate, before any view exists, so onCreateView only has to attach it.
	 */
	private BaseAdapter mAdapter;

	// Dados
	private Veiculo mVeiculo;
	/**
	 * One of "status_smpt", "status_smc", "status_digital", "status_analogico", "status_bateria"
	 * or "status_temperatura"; any other value gives an empty list and no visible header.
	 */
	private String tipo;
	/** Set on the main thread once loading is done; until then the lists may still be filling. */
	private boolean mCarregado;

	/**
	 * Stores the vehicle as a byte array from Serializador under "veiculo" and the category key
	 * under "tipo"; onCreate reads both back under the same keys.
	 */
	public static VeiculoStatusDetalhesFragment newInstance(Veiculo veiculo, String nomeConsulta) {
		VeiculoStatusDetalhesFragment fragment = new VeiculoStatusDetalhesFragment();
		Serializador<Veiculo> s = new Serializador<Veiculo>();
		Bundle args = new Bundle();
		args.putString("tipo", nomeConsulta);
		args.putByteArray("veiculo", s.serializarObjeto(veiculo));
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Public no-argument constructor so the framework can recreate the fragment, which then gets
	 * its data only from the arguments bundle.
	 */
	public VeiculoStatusDetalhesFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept for getView, which inflates rows with it.
		mInflater = LayoutInflater.from(getActivity());

		// Every adapter method branches on tipo to pick one of the vehicle's six lists, so a
		// fragment instance only ever lists one category.
		mAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Rows stay at zero while the background call may still be filling the vehicle's
				// lists.
				if (!mCarregado) {
					return 0;
				}
				if (tipo.equals("status_smpt")) {
					return mVeiculo.getSmpt().size();
				} else if (tipo.equals("status_smc")) {
					return mVeiculo.getSmc().size();
				} else if (tipo.equals("status_digital")) {
					return mVeiculo.getDigital().size();
				} else if (tipo.equals("status_analogico")) {
					return mVeiculo.getAnalog().size();
				} else if (tipo.equals("status_bateria")) {
					return mVeiculo.getBattery().size();
				} else if (tipo.equals("status_temperatura")) {
					return mVeiculo.getTemperature().size();
				}
				return 0;
			}

			@Override
			public Object getItem(int pos) {
				// Positions come from getView, which the list calls only below getCount, so the
				// same list is always picked as in getCount.
				if (tipo.equals("status_smpt")) {
					return mVeiculo.getSmpt().get(pos);
				} else if (tipo.equals("status_smc")) {
					return mVeiculo.getSmc().get(pos);
				} else if (tipo.equals("status_digital")) {
					return mVeiculo.getDigital().get(pos);
				} else if (tipo.equals("status_analogico")) {
					return mVeiculo.getAnalog().get(pos);
				} else if (tipo.equals("status_bateria")) {
					return mVeiculo.getBattery().get(pos);
				} else if (tipo.equals("status_temperatura")) {
					return mVeiculo.getTemperature().get(pos);
				}
				return null;
			}

			@Override
			public long getItemId(int pos) {
				// All rows share id 0, so the list has no stable ids to track.
				return 0;
			}

			@Override
			public View getView(int pos, View view, ViewGroup container) {

				try {

					Holder h;

					// A new row gets a Holder with every sub-view of all six blocks, stored as the
					// view's tag; a recycled row reuses that tag and skips the lookups.
					if (view == null) {

						h = new Holder();

						view = mInflater.inflate(R.layout.fragment_veiculo_status_detalhes_item, null);

						h.tipoAnalogico = (LinearLayout) view.findViewById(R.id.lista_item_analogico);
						h.tipoDigital = (LinearLayout) view.findViewById(R.id.lista_item_digital);
						h.tipoSmpt = (LinearLayout) view.findViewById(R.id.lista_item_smpt);
						h.tipoSmc = (LinearLayout) view.findViewById(R.id.lista_item_smc);
						h.tipoBateria = (LinearLayout) view.findViewById(R.id.lista_item_bateria);
						h.tipoTemperatura = (LinearLayout) view.findViewById(R.id.lista_item_temperatura);

						h.smptId = (TextView) view.findViewById(R.id.lista_item_smpt_identificador);
						h.smptNome = (TextView) view.findViewById(R.id.lista_item_smpt_nome);
						h.smptPressao = (TextView) view.findViewById(R.id.lista_item_smpt_pressao);
						h.smptTemperatura = (TextView) view.findViewById(R.id.lista_item_smpt_temperatura);
						h.smptAtivo = (ImageView) view.findViewById(R.id.lista_item_smpt_ativo);
						h.smptBateria = (ImageView) view.findViewById(R.id.lista_item_smpt_bateria);
						h.smptFlag = (ImageView) view.findViewById(R.id.lista_item_smpt_flag);

						h.smcIdentificador = (TextView) view.findViewById(R.id.lista_item_smc_identificador);
						h.smcValor = (TextView) view.findViewById(R.id.lista_item_smc_valor);

						h.digitalIdentificador = (TextView) view.findViewById(R.id.lista_item_digital_identificador);
						h.digitalIcone = (ImageView) view.findViewById(R.id.lista_item_digital_icone);

						h.analogicoDescricao = (TextView) view.findViewById(R.id.lista_item_analogico_descricao);
						h.analogicoValor = (TextView) view.findViewById(R.id.lista_item_analogico_valor);

						h.bateriaDescricao = (TextView) view.findViewById(R.id.lista_item_bateria_descricao);
						h.bateriaValor = (TextView) view.findViewById(R.id.lista_item_bateria_valor);

						h.temperaturaDescricao = (TextView) view.findViewById(R.id.lista_item_temperatura_descricao);
						h.temperaturaValor = (TextView) view.findViewById(R.id.lista_item_temperatura_valor);

						view.setTag(h);
					} else
						h = (Holder) view.getTag();

					// Hides all six blocks first so that only the block for tipo ends up visible,
					// even on a recycled row.
					h.esconderTodos();

					if (tipo.equals("status_smpt")) {
						Smpt item = (Smpt) getItem(pos);
						h.tipoSmpt.setVisibility(View.VISIBLE);
						h.smptId.setText(String.valueOf(item.getTpmsSequence()));
						h.smptNome.setText(item.getTpmsName());
						h.smptPressao.setText(item.getPressure());
						h.smptTemperatura.setText(item.getTemperature());
						// The on and off drawables mark whether the sensor is active and, below,
						// its battery flag.
						if (item.isActive())
							h.smptAtivo.setImageResource(R.drawable.on);
						else
							h.smptAtivo.setImageResource(R.drawable.off);
						if (item.isBatery())
							h.smptBateria.setImageResource(R.drawable.on);
						else
							h.smptBateria.setImageResource(R.drawable.off);

						// Inverted: the flag shows on when there is no leak and off when there is
						// one.
						if (!item.isLeak())
							h.smptFlag.setImageResource(R.drawable.on);
						else
							h.smptFlag.setImageResource(R.drawable.off);

					} else if (tipo.equals("status_smc")) {
						Smc item = (Smc) getItem(pos);
						h.tipoSmc.setVisibility(View.VISIBLE);
						h.smcIdentificador.setText(String.valueOf(item.getSensorId()));
						h.smcValor.setText(item.getValue());
					} else if (tipo.equals("status_digital")) {
						DigitalAnalog item = (DigitalAnalog) getItem(pos);
						h.tipoDigital.setVisibility(View.VISIBLE);
						h.digitalIdentificador.setText(item.getDescription());

						// Only the exact string "1" shows on; "0" or any other value shows off.
						if (item.getValue().equals("1"))
							h.digitalIcone.setImageResource(R.drawable.on);
						else
							h.digitalIcone.setImageResource(R.drawable.off);

					} else if (tipo.equals("status_analogico")) {
						h.tipoAnalogico.setVisibility(View.VISIBLE);

						DigitalAnalog item = (DigitalAnalog) getItem(pos);
						h.analogicoDescricao.setText(item.getDescription());
						h.analogicoValor.setText(item.getValue());
					} else if (tipo.equals("status_bateria")) {
						h.tipoBateria.setVisibility(View.VISIBLE);
						Battery item = (Battery) getItem(pos);
						h.bateriaDescricao.setText(item.getDescription());
						h.bateriaValor.setText(item.getValue());
					} else if (tipo.equals("status_temperatura")) {
						h.tipoTemperatura.setVisibility(View.VISIBLE);
						Temperature item = (Temperature) getItem(pos);
						h.temperaturaDescricao.setText(String.valueOf(item.getTemperatureSequence()));
						h.temperaturaValor.setText(item.getTemperature());
					}

				} catch (Exception e) {
					// A failure while binding is only printed, and the row is returned as far as
					// it got filled.
					e.printStackTrace();
				}

				return view;
			}
		};

		// Aplicando dados recebidos da activity
		if (getArguments() != null) {
			// Same Serializador type and keys that newInstance used to write the arguments.
			Serializador<Veiculo> s = new Serializador<Veiculo>();
			mVeiculo = s.deserializarObjeto(getArguments().getByteArray("veiculo"));
			tipo = getArguments().getString("tipo");

			// Verificando se já deu o refresh
			Veiculo v = SessionCache.getInstance().getVeiculo(mVeiculo.getVehicleCode());
			// A cached vehicle replaces the deserialized one, so its has-flags decide whether
			// carregarDadosCorretos calls the service at all.
			if (v != null) {
				Log.i("velotrack", "Encontrou veículo no cache");
				mVeiculo = v;
			}
		}

		// Loading starts in onCreate, before the view exists; its result reaches the screen later
		// through the posted runnable.
		new TaskCarregarDados().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_veiculo_status_detalhes, container, false);

		mLista = (ListView) mView.findViewById(R.id.lista);
		mLista.setAdapter(mAdapter);
		// The count stays 0 here until mCarregado is set.
		mAdapter.notifyDataSetChanged();

		// Fazendo com que seja exibido o cabecalho correto
		exibirTipoCorreto();

		return mView;
	}

	/**
	 * Hides every header, then shows only the one for tipo. It ends with notifyDataSetChanged so
	 * the list reads getCount again. For example, with tipo "status_bateria" and three battery
	 * entries loaded, header_bateria is shown and the list draws three rows.
	 */
	private void exibirTipoCorreto() {
		// Fazendo com que seja exibido o cabecalho correto
		mView.findViewById(R.id.header_smc).setVisibility(View.GONE);
		mView.findViewById(R.id.header_bateria).setVisibility(View.GONE);
		mView.findViewById(R.id.header_analogico).setVisibility(View.GONE);
		mView.findViewById(R.id.header_digital).setVisibility(View.GONE);
		mView.findViewById(R.id.header_temperatura).setVisibility(View.GONE);
		mView.findViewById(R.id.header_smpt).setVisibility(View.GONE);
		mView.findViewById(R.id.header_bateria).setVisibility(View.GONE);
		if (tipo.equals("status_smc")) {
			mView.findViewById(R.id.header_smc).setVisibility(View.VISIBLE);
		} else if (tipo.equals("status_smpt")) {
			mView.findViewById(R.id.header_smpt).setVisibility(View.VISIBLE);
		} else if (tipo.equals("status_digital")) {
			mView.findViewById(R.id.header_digital).setVisibility(View.VISIBLE);
		} else if (tipo.equals("status_analogico")) {
			mView.findViewById(R.id.header_analogico).setVisibility(View.VISIBLE);
		} else if (tipo.equals("status_bateria")) {
			mView.findViewById(R.id.header_bateria).setVisibility(View.VISIBLE);
		} else if (tipo.equals("status_temperatura")) {
			mView.findViewById(R.id.header_temperatura).setVisibility(View.VISIBLE);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the background thread. It loads the session user and calls at most one web service
	 * method with the user's return uid and customer id, the vehicle's device and transaction ids,
	 * and the vehicle itself. It returns true without any call when the matching has-flag is
	 * already set or tipo is unknown; otherwise it returns the service's result. For example,
	 * "status_smc" with hasSmc false returns smc(...)'s result, while hasSmc true returns true.
	 */
	private boolean carregarDadosCorretos() {

		Usuario usuario = VelotrackSession.getInstance(getActivity()).carregar();
		boolean retorno = true;

		if (tipo.equals("status_smc") && !mVeiculo.hasSmc) {
			Log.i("velotrack", "Pesquisando dados SMC");
			retorno = WebServiceVelotrack.getInstance(getActivity()).smc(usuario.getDescUidRetorno(), usuario.getCustomerId(), mVeiculo.getIdDevice(),
					mVeiculo.getIdTransaction(), mVeiculo);
		} else if (tipo.equals("status_smpt") && !mVeiculo.hasSmpt) {
			Log.i("velotrack", "Pesquisando dados SMPT");
			retorno = WebServiceVelotrack.getInstance(getActivity()).smpt(usuario.getDescUidRetorno(), usuario.getCustomerId(), mVeiculo.getIdDevice(),
					mVeiculo.getIdTransaction(), mVeiculo);
		} else if (tipo.equals("status_digital") && !mVeiculo.hasDigital) {
			Log.i("velotrack", "Pesquisando dados DIGITAL");
			retorno = WebServiceVelotrack.getInstance(getActivity()).digital(usuario.getDescUidRetorno(), usuario.getCustomerId(), mVeiculo.getIdDevice(),
					mVeiculo.getIdTransaction(), mVeiculo);
		} else if (tipo.equals("status_analogico") && !mVeiculo.hasAnalog) {
			Log.i("velotrack", "Pesquisando dados ANALOG");
			retorno = WebServiceVelotrack.getInstance(getActivity()).analog(usuario.getDescUidRetorno(), usuario.getCustomerId(), mVeiculo.getIdDevice(),
					mVeiculo.getIdTransaction(), mVeiculo);
		} else if (tipo.equals("status_bateria") && !mVeiculo.hasBatteryInfo) {
			Log.i("velotrack", "Pesquisando dados BATTERY");
			retorno = WebServiceVelotrack.getInstance(getActivity()).battery(usuario.getDescUidRetorno(), usuario.getCustomerId(), mVeiculo.getIdDevice(),
					mVeiculo.getIdTransaction(), mVeiculo);
		} else if (tipo.equals("status_temperatura") && !mVeiculo.hasTemperatureInfo) {
			Log.i("velotrack", "Pesquisando dados TEMPERATURE");
			retorno = WebServiceVelotrack.getInstance(getActivity()).temperature(usuario.getDescUidRetorno(), usuario.getCustomerId(),
					mVeiculo.getIdDevice(), mVeiculo.getIdTransaction(), mVeiculo);
		}

		return retorno;
	}

	/**
	 * Shows the inherited progress dialog before loading and dismisses it afterwards, posting both
	 * through the inherited mHandler.
	 */
	private class TaskCarregarDados extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mProgressDialog.show();
				}
			});

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// View changes, and showing the loaded lists, are posted through mHandler instead of
			// made here, because doInBackground runs off the main thread. A false result sends the
			// activity back instead of showing the list.
			final boolean retorno = carregarDadosCorretos();

			// The result is applied through this runnable, which runs on the thread that owns
			// mHandler.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Left, or recreated, while loading: this fragment is no longer shown.
					if (getActivity() == null) {
						return;
					}
					if (!retorno) {
						((VeiculoActivity) getActivity()).voltar();
					} else {
						// Set before exibirTipoCorreto so that its notifyDataSetChanged already
						// sees the real row count.
						mCarregado = true;
						exibirTipoCorreto();
					}
				}
			});

			// onPostExecute ignores this value and only dismisses the dialog.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			// The dialog is dismissed whether the load sent the activity back or showed the list.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mProgressDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Holds every sub-view of one row layout; each row shows exactly one of the six type blocks,
	 * with the rest GONE.
	 */
	private class Holder {

		public LinearLayout tipoAnalogico;
		public LinearLayout tipoDigital;
		public LinearLayout tipoSmpt;
		public LinearLayout tipoSmc;
		public LinearLayout tipoBateria;
		public LinearLayout tipoTemperatura;
		public TextView smptId;
		public TextView smptNome;
		public TextView smptPressao;
		public TextView smptTemperatura;
		public ImageView smptAtivo;
		public ImageView smptFlag;
		public ImageView smptBateria;
		public TextView smcIdentificador;
		public TextView smcValor;
		public TextView digitalIdentificador;
		public ImageView digitalIcone;
		public TextView analogicoDescricao;
		public TextView analogicoValor;
		public TextView bateriaDescricao;
		public TextView bateriaValor;
		public TextView temperaturaDescricao;
		public TextView temperaturaValor;

		/**
		 * Leaves all six blocks GONE; getView then makes one of them visible again.
		 */
		public void esconderTodos() {
			tipoDigital.setVisibility(View.GONE);
			tipoAnalogico.setVisibility(View.GONE);
			tipoSmpt.setVisibility(View.GONE);
			tipoSmc.setVisibility(View.GONE);
			tipoBateria.setVisibility(View.GONE);
			tipoTemperatura.setVisibility(View.GONE);
		}
	}
}
