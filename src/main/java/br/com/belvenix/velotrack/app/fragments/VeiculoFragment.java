/*
 * Shows a vehicle menu of five clickable views and forwards each click to the host activity as a
 * string tag. The host must implement OnFragmentVeiculoListener: onAttach casts it and onDetach
 * drops the reference, so the listener is set only between those two calls. Every click passes
 * null extras, which leaves the activity to decide what each tag opens.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.components.SquaredImageButtonView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link VeiculoFragment.OnFragmentVeiculoListener} interface
 * to handle interaction events.
 * Use the {@link VeiculoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VeiculoFragment extends Fragment implements View.OnClickListener {

    private SquaredImageButtonView mBotaoInfo;
    private SquaredImageButtonView mBotaoComando;
    private SquaredImageButtonView mBotaoStatus;
    private Button mBotaoFiltroRotas;

    private LinearLayout btnBluetoothMenu;

    /**
     * The host activity, cast in onAttach; it is null before attach and after detach.
     */
    private OnFragmentVeiculoListener mListener;



    public static VeiculoFragment newInstance() {
        return new VeiculoFragment();
    }

    public VeiculoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_veiculo, container, false);

        mBotaoInfo = (SquaredImageButtonView) v.findViewById(R.id.botao_info);
        mBotaoComando = (SquaredImageButtonView) v.findViewById(R.id.botao_comandos);
        mBotaoStatus = (SquaredImageButtonView) v.findViewById(R.id.botao_status);
        mBotaoFiltroRotas = (Button) v.findViewById(R.id.botao_filtro_rota);
        btnBluetoothMenu = (LinearLayout) v.findViewById(R.id.btn_bt);

        // All five views share this fragment as their listener, and onClick tells them apart by
        // view id.
        mBotaoInfo.setOnClickListener(this);
        mBotaoComando.setOnClickListener(this);
        mBotaoStatus.setOnClickListener(this);
        mBotaoFiltroRotas.setOnClickListener(this);
        btnBluetoothMenu.setOnClickListener(this);

        return v;
    }





    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a message naming the activity when that activity lacks the
        // listener interface.
        try {
            mListener = (OnFragmentVeiculoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentVeiculoListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        mListener = null;
    }

    @Override
    public void onClick(View clickedView){
        // Each id maps to a fixed tag: info, comandos, status, filtro_rotas or bluetooth_menu. A
        // click on a view with any other id does nothing.
        switch(clickedView.getId()){
            case R.id.botao_info:{
                mListener.onVeiculoFragmentInteration("info", null);
                break;
            }
            case R.id.botao_comandos:{
                mListener.onVeiculoFragmentInteration("comandos", null);
                break;
            }
            case R.id.botao_status:{
                mListener.onVeiculoFragmentInteration("status", null);
                break;
            }
            case R.id.botao_filtro_rota:{
                mListener.onVeiculoFragmentInteration("filtro_rotas", null);
                break;
            }
            case R.id.btn_bt:{
                mListener.onVeiculoFragmentInteration("bluetooth_menu", null);
                break;
            }
        }
    }

    /**
     * Implemented by the host activity. The tag names the chosen action and extras carries
     * optional data, which this fragment always leaves null.
     */
    public interface OnFragmentVeiculoListener {
        void onVeiculoFragmentInteration(String tag, Bundle extras);
    }

}
