/*
 * Shows a list of vehicles passed in serialized form and returns the one the user taps. Each
 * vehicle is sorted into an all list and into exactly one of two categories, by its user fence and
 * user interest point flags. A radio group picks the category, and the search view narrows it by
 * vehicle code. All three share mItens, the list the adapter reads. A tap sends the vehicle code
 * back as the result and closes the screen.
 */
package br.com.belvenix.velotrack.app.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.Serializador;
import br.com.belvenix.velotrack.app.util.TaskCustomizador;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.util.ArrayList;
import java.util.List;

public class VeiculosActivity extends AppCompatActivity implements VelotrackInterface, SearchView.OnQueryTextListener {

    /**
     * The list the adapter reads. It is reassigned to a category list or to a fresh filtered list,
     * and since the adapter reads through this field on every call, a notifyDataSetChanged after
     * reassigning is enough to redraw.
     */
    private List<Veiculo> mItens;

    private List<Veiculo> mItensTodos;

    /**
     * Vehicles with a user fence, a user interest point, or both.
     */
    private List<Veiculo> mItensCasa;

    /**
     * Vehicles with neither flag.
     */
    private List<Veiculo> mItensFora;

    private BaseAdapter mAdapter;

    private LayoutInflater mInflater;

    private ListView mLista;

    public SearchView searchView;

    public MenuItem searchMenuItem;

    private VelotrackSession mVelotrackSession;

    private Usuario mUsuario;

    private WebServiceVelotrack mWebServiceVelotrack;

    private Serializador<Veiculo> veiculoSerializador = new Serializador<Veiculo>();

    private Handler mHandler;

    public RadioGroup mRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veiculos);

        mHandler = new Handler();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mInflater = LayoutInflater.from(this);

        mItens = new ArrayList<Veiculo>();
        mItensTodos = new ArrayList<Veiculo>();
        mItensCasa = new ArrayList<Veiculo>();
        mItensFora = new ArrayList<Veiculo>();

        mWebServiceVelotrack = WebServiceVelotrack.getInstance(this);

        mVelotrackSession = VelotrackSession.getInstance(this);
        mVelotrackSession.check();
        mUsuario = mVelotrackSession.carregar();

        mLista = (ListView) findViewById(R.id.lista_veiculos);
        mRadioGroup = (RadioGroup) findViewById(R.id.activity_veiculos_radio_group_veiculos);

        // The lists are filled from the "veiculos" extra, on recreation too.
        if (getIntent().hasExtra("veiculos")) {
            // Until a category or query is chosen, the adapter shows this deserialized list
            // itself, which holds the same vehicles in the same order as mItensTodos.
            mItens = veiculoSerializador.deserializarLista(getIntent().getByteArrayExtra("veiculos"));

            for (Veiculo itemVeiculo : mItens) {
                // The else-if tests the exact negation, so each vehicle joins exactly one
                // category. Example: fence true, interest false goes to mItensCasa; both false
                // goes to mItensFora.
                if (itemVeiculo.isFenceFromUser() || itemVeiculo.isInterestPointFromUser()) {
                    mItensCasa.add(itemVeiculo);

                } else if (!itemVeiculo.isFenceFromUser() && !itemVeiculo.isInterestPointFromUser()) {
                    mItensFora.add(itemVeiculo);
                }

                // Every vehicle joins the all list, whatever its flags.
                mItensTodos.add(itemVeiculo);

            }

        } else {
            mItens = new ArrayList<Veiculo>();
        }

        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mItens.size();
            }

            @Override
            public Veiculo getItem(int position) {
                return mItens.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids are the device ids of the vehicles.
                return mItens.get(position).getIdDevice();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                Holder holder;
                Veiculo itemVeiculo = mItens.get(position);

                // Rows are recycled: a new row is inflated only when none is offered, and its two
                // text views are kept in a Holder tag so later reuse skips the lookups.
                if (convertView == null) {
                    holder = new Holder();
                    view = mInflater.inflate(R.layout.lista_veiculos_item, null);
                    holder.nome = (TextView) view.findViewById(R.id.lista_veiculos_item_nome);
                    holder.address = (TextView) view.findViewById(R.id.lista_veiculos_item_address);
                    view.setTag(holder);

                } else {
                    view = convertView;
                    holder = (Holder) view.getTag();
                }

                // Shows "code - description" in the vehicle's own colour, with its location below.
                holder.nome.setText(itemVeiculo.getVehicleCode() + " - " + itemVeiculo.getDescription());
                holder.nome.setTextColor(itemVeiculo.getColor());
                holder.address.setText(itemVeiculo.getLocation());

                return view;
            }
        };

        mLista.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        mLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the current mItens, so after a filter or category switch it
                // still points at the vehicle shown in that row.
                Veiculo itemVeiculo = mItens.get(position);

                Intent itItem = new Intent();
                itItem.putExtra("vehicle_code", itemVeiculo.getVehicleCode());
                // Result code 100 with the "vehicle_code" extra is what the caller receives.
                setResult(100, itItem);
                finish();
            }
        });

        mRadioGroup = (RadioGroup) findViewById(R.id.activity_veiculos_radio_group_veiculos);

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // An id matching none of the three buttons leaves mItens unchanged.
                switch (checkedId) {
                    case R.id.activity_veiculos_radio_todos: {
                        mItens = mItensTodos;
                        break;
                    }

                    case R.id.activity_veiculos_radio_casa: {
                        mItens = mItensCasa;
                        break;
                    }

                    case R.id.activity_veiculos_radio_fora: {
                        mItens = mItensFora;
                        break;
                    }
                }

                // When a query is present, the text filter is re-applied to the newly selected
                // category. On recreation the category comes back before the menu's search view.
                if (searchView != null && !searchView.getQuery().equals("")) {
                    searchLists(searchView.getQuery());

                } else {
                    mAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        new TaskCustomizador().execute(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.veiculos, menu);

        // Registers this activity as the query listener, so each keystroke filters the list
        // through onQueryTextChange.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.veiculos_action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        searchLists(newText);
        return true;
    }

    /**
     * Rebuilds mItens as a new list and never edits the category lists. The source is chosen by
     * the checked radio button; with none checked the source stays empty and nothing is listed.
     * Matching is a case-insensitive substring test on the vehicle code: "ab" matches "XAB1", and
     * an empty query matches every vehicle.
     */
    public void searchLists(CharSequence newText) {

        mItens = new ArrayList<Veiculo>();

        List<Veiculo> list = new ArrayList<Veiculo>();



        if (mRadioGroup.getCheckedRadioButtonId() == R.id.activity_veiculos_radio_todos){
            list = mItensTodos;
        }else if (mRadioGroup.getCheckedRadioButtonId() == R.id.activity_veiculos_radio_casa){
            list = mItensCasa;
        }else if (mRadioGroup.getCheckedRadioButtonId() == R.id.activity_veiculos_radio_fora){
            list = mItensFora;
        }

        for (Veiculo obj : list) {
            if (obj.getVehicleCode().toLowerCase().contains(newText.toString().toLowerCase())) {
                mItens.add(obj);
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit action to the search view's default behaviour;
        // filtering already happens as the text changes.
        return false;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Row view cache stored as each row's tag.
     */
    private class Holder {
        TextView nome, address;
    }

}
