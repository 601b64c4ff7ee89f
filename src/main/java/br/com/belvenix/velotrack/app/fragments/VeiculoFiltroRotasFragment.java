/*
 * Lets the user pick a start and end date-time for a vehicle's route filter and returns them to
 * the host activity as its result. Tapping either grid sets startDate, which chooses the text view
 * the pickers write to, and then opens a date dialog. onDateSet writes the date and opens a time
 * dialog, and onTimeSet appends the time to that date. The two nested dialog fragments look this
 * fragment up by its container id to use it as their listener, so it must be the fragment held in
 * that container. The filter button accepts only fully filled fields and returns the device id and
 * both texts.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.util.Serializador;

import java.util.Calendar;

public class VeiculoFiltroRotasFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    private GridLayout gridDataInicial;
    private GridLayout gridDataFinal;
    private TextView textViewDataInicial;
    private TextView textViewDataFinal;
    private Button botaoFiltrar;

    private Veiculo mVeiculo;

    /**
     * Chooses which field the shared date and time callbacks fill: true for the start text view,
     * false for the end one; onTimeSet resets it to true once a time is appended.
     */
    private Boolean startDate = true;

    /**
     * Stores the vehicle as a serialized byte array under the key "veiculo" in the fragment
     * arguments, and onCreate reverses this step.
     */
    public static VeiculoFiltroRotasFragment newInstance(Veiculo v) {
        Serializador<Veiculo> serializador = new Serializador<>();

        VeiculoFiltroRotasFragment fragment = new VeiculoFiltroRotasFragment();
        Bundle args = new Bundle();

        args.putByteArray("veiculo", serializador.serializarObjeto(v));

        fragment.setArguments(args);
        return fragment;
    }

    public VeiculoFiltroRotasFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mVeiculo is set only when arguments exist, which newInstance always provides; the filter
        // button later reads its device id.
        if (getArguments() != null) {
            Serializador<Veiculo> serializador = new Serializador<Veiculo>();
            mVeiculo = serializador.deserializarObjeto(
                    getArguments().getByteArray("veiculo")
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filtro_rotas, container, false);

        gridDataInicial = (GridLayout) v.findViewById(R.id.fragment_filtro_rotas_grid_data_inicio);
        gridDataFinal = (GridLayout) v.findViewById(R.id.fragment_filtro_rotas_grid_data_fim);

        textViewDataInicial =  (TextView) v.findViewById(R.id.fragment_filtro_rotas_data_inicio);
        textViewDataFinal =  (TextView) v.findViewById(R.id.fragment_filtro_rotas_data_fim);

        botaoFiltrar = (Button) v.findViewById(R.id.fragment_filtro_rotas_botao_filtrar);

        gridDataInicial.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before opening the dialog because the later date and time callbacks
                        // have no other way to tell which field was tapped.
                        VeiculoFiltroRotasFragment.this.startDate = true;
                        showDatePicker();
                    }
                });

        gridDataFinal.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VeiculoFiltroRotasFragment.this.startDate = false;
                        showDatePicker();
                    }
                }
        );

        botaoFiltrar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A complete field has the form dd/MM/yyyy HH:mm, which is 10 date
                        // characters, a space and 5 time characters, 16 in all. A date whose time
                        // dialog was dismissed stays at 10 characters and is rejected here.
                        if( textViewDataInicial.getText().length() != 16 ){
                            Toast.makeText(getActivity(),"É necessário selecionar a data e hora inicial.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if( textViewDataFinal.getText().length() != 16 ){
                            Toast.makeText(getActivity(),"É necessário selecionar a data e hora final.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The values go back to the host activity, which is then finished, so the
                        // caller reads them from the result intent under the keys iddevice,
                        // startDate and endDate.
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("iddevice",mVeiculo.getIdDevice());
                        returnIntent.putExtra("startDate",textViewDataInicial.getText());
                        returnIntent.putExtra("endDate",textViewDataFinal.getText());
                        getActivity().setResult(Activity.RESULT_OK,returnIntent);
                        getActivity().finish();
                    }
                }
        );

        return v;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Acts only while the picker view is shown, so a callback from a picker that is no longer
        // on screen changes nothing. The DatePicker month is zero-based, hence the +1; for
        // example, day 5 and month 0 give "05/01/" followed by the year.
        if(view.isShown()){
            ((this.startDate ? textViewDataInicial : textViewDataFinal)).setText(
                    String.format("%02d", day) + "/" +
                            String.format("%02d", ( month + 1 )) + "/" +
                            String.format("%02d", year));
            // The time dialog is opened after the date so the same field receives its time;
            // startDate has not changed at this point.
            showTimePicker();
        }

    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if(view.isShown()){
            TextView t = (this.startDate ? textViewDataInicial : textViewDataFinal);
            // Appends to the date already written, so a 10-character date becomes the 16-character
            // value the filter button checks; for example, hour 7 and minute 5 add " 07:05".
            t.setText(t.getText() + " " + String.format("%02d", hour) + ":" + String.format("%02d", minute));
            // Resets to the start field as the default for the next selection.
            this.startDate = true;
        }
    }

    /**
     * Both dialogs are shown through this fragment's FragmentManager, which is also where the
     * dialog fragments look this fragment up.
     */
    public void showDatePicker(){
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    public void showTimePicker(){
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getFragmentManager(), "timePicker");
    }

    /**
     * Opens on the current date taken from Calendar, with the date picker's calendar view hidden.
     */
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The listener is the fragment found in the espaco_fragments_veiculo container, cast
            // to this class; it must be a VeiculoFiltroRotasFragment or the cast throws.
            DatePickerDialog d = new DatePickerDialog(getActivity(),(VeiculoFiltroRotasFragment)getFragmentManager().findFragmentById(R.id.espaco_fragments_veiculo),year, month, day);
            d.getDatePicker().setCalendarViewShown(false);
            return d;
        }
    }

    public static class TimePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            VeiculoFiltroRotasFragment veiculoFiltroRotasFragment = (VeiculoFiltroRotasFragment)getFragmentManager().findFragmentById(R.id.espaco_fragments_veiculo);
            // Starts at 00:00 for the start field and 23:59 for the end field, in 24-hour mode, so
            // the default range covers whole days.
            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),veiculoFiltroRotasFragment,
                    (veiculoFiltroRotasFragment.startDate ? 0 : 23),
                    (veiculoFiltroRotasFragment.startDate ? 0 : 59),
                    true);
            return timePickerDialog;
        }

    }
}
