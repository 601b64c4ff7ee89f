/*
 * Hosts one vehicle's screens in a single container, swapping one fragment at a time and tracking
 * the visible one in mFragmentAtual. The vehicle arrives serialized in the starting intent, and
 * every screen except the root list is built from it. Forward moves come from fragment callbacks,
 * onVeiculoFragmentInteration for the root screen and onVeiculoStatusFragmentInteraction for the
 * status screen; voltar walks back along a fixed map. Each move replaces the visible fragment,
 * updates mFragmentAtual, then invalidates the options menu so its first item is relabelled for
 * the new screen.
 */
package br.com.belvenix.velotrack.app.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.fragments.BluetoothMenuFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoComandosFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoFiltroRotasFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoInfoFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoStatusDetalhesFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoStatusFragment;
import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;
import br.com.belvenix.velotrack.app.util.Serializador;
import br.com.belvenix.velotrack.app.util.TaskCustomizador;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

public class VeiculoActivity extends AppCompatActivity implements VeiculoFragment.OnFragmentVeiculoListener, VeiculoStatusFragment.OnVeiculoStatusFragmentInteractionListener, VelotrackInterface {

    /**
     * Command strings the root screen passes to onVeiculoFragmentInteration; each one selects the
     * screen to swap in.
     */
    public final static String COMANDO_COMANDOS = "comandos";

    public final static String COMANDO_STATUS = "status";

    public final static String COMANDO_INFO = "info";

    public final static String COMANDO_FILTRO_ROTAS = "filtro_rotas";

    public final static String COMANDO_BLUETOOTH = "bluetooth_menu";

    private Serializador<Veiculo> veiculoSerializador;

    /**
     * Screen caches, filled lazily by the obter methods and get method below, so revisiting a
     * screen reuses the same instance rather than building a new one.
     */
    private VeiculoFragment mVeiculoFragment;
    private VeiculoInfoFragment mVeiculoInfoFragment;
    private VeiculoFiltroRotasFragment mVeiculoFiltroRotasFragment;
    private VeiculoStatusFragment mVeiculoStatusFragment;
    private BluetoothMenuFragment mBluetoothMenuFragment;
    private VeiculoComandosFragment mVeiculoComandosFragment;

    private Veiculo mVeiculo;
    private Usuario mUsuario;

    private Menu mMenu;

    /**
     * Fragment now in R.id.espaco_fragments_veiculo. It drives both the back map in voltar and the
     * menu title in onPrepareOptionsMenu, so every swap must update it.
     */
    private Fragment mFragmentAtual;

    /**
     * Handed out through getHandler, as VelotrackInterface requires.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veiculo);

        veiculoSerializador = new Serializador<Veiculo>();

        mHandler = new Handler();

        // Logged-in user, loaded from the session.
        mUsuario = VelotrackSession.getInstance(this).carregar();

        if (getIntent().hasExtra("veiculo")) {
            // The vehicle travels as a byte array in the "veiculo" extra and is rebuilt with the
            // serializer.
            mVeiculo = veiculoSerializador.deserializarObjeto(getIntent().getByteArrayExtra("veiculo"));
        }

        // The action bar title is the vehicle code.
        getSupportActionBar().setTitle(mVeiculo.getVehicleCode());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The root fragment is added only on first creation. On recreation, the fragment manager
        // has restored the screen that was showing.
        if (savedInstanceState == null) {
            startFragments();
        } else {
            // After recreation the cache fields start out null, so the first later swap builds
            // fresh instances through the obter methods, while the restored fragment is taken from
            // the container.
            mFragmentAtual = getSupportFragmentManager().findFragmentById(R.id.espaco_fragments_veiculo);
        }
    }


    private void startFragments() {
        mVeiculoFragment = VeiculoFragment.newInstance();
        // commitAllowingStateLoss lets the commit go through even after the activity's state was
        // saved; such a change may be lost if the activity is then restored.
        getSupportFragmentManager().beginTransaction().add(R.id.espaco_fragments_veiculo, mVeiculoFragment).commitAllowingStateLoss();

        mFragmentAtual = mVeiculoFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.veiculo, menu);
        mMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The R.id.action_voltar item steps back one screen, while the home arrow closes the whole
        // activity from any depth.
        if (item.getItemId() == R.id.action_voltar) {
            voltar();
        } else if (item.getItemId() == android.R.id.home) {

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back map: the details screen returns to the status screen, the root screen or an empty
     * mFragmentAtual closes the activity, and every other known screen returns to the root. A type
     * not listed here leaves everything unchanged.
     */
    public void voltar() {
        if (mFragmentAtual != null) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();


            if (mFragmentAtual instanceof VeiculoInfoFragment) {
                if (fragmentTransaction != null) {
                    // Remove and add sit in one transaction, so the container never shows both
                    // screens.
                    fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, obterVeiculoFragment()).commitAllowingStateLoss();
                }

                // Reuses the cached root instance, the same object just added, so mFragmentAtual
                // matches what the container holds.
                mFragmentAtual = obterVeiculoFragment();

                controlarActionBar();
            } else if (mFragmentAtual instanceof VeiculoStatusFragment) {
                if (fragmentTransaction != null) {

                    fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, obterVeiculoFragment()).commitAllowingStateLoss();
                }

                mFragmentAtual = obterVeiculoFragment();

                controlarActionBar();

            } else if (mFragmentAtual instanceof VeiculoComandosFragment) {
                if (fragmentTransaction != null) {
                    fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, obterVeiculoFragment()).commitAllowingStateLoss();
                }

                mFragmentAtual = obterVeiculoFragment();

                controlarActionBar();
            } else if (mFragmentAtual instanceof VeiculoFragment) {
                finish();

            } else if (mFragmentAtual instanceof VeiculoStatusDetalhesFragment) {
                if (fragmentTransaction != null) {
                    // Details screens are opened from the status screen, so back lands there and
                    // not on the root.
                    fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, obterVeiculoStatusFragment()).commitAllowingStateLoss();
                }

                mFragmentAtual = obterVeiculoStatusFragment();

                controlarActionBar();
            } else if (mFragmentAtual instanceof VeiculoFiltroRotasFragment) {
                if (fragmentTransaction != null) {
                    fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, obterVeiculoFragment()).commitAllowingStateLoss();
                }

                mFragmentAtual = obterVeiculoFragment();

                controlarActionBar();
            } else if (mFragmentAtual instanceof BluetoothMenuFragment) {
                if (fragmentTransaction != null) {
                    fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, obterVeiculoFragment()).commitAllowingStateLoss();
                }

                mFragmentAtual = obterVeiculoFragment();

                controlarActionBar();
            }

        } else finish();

    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again, so it must follow the update of
     * mFragmentAtual to read the new screen.
     */
    private void controlarActionBar() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 0 of R.menu.veiculo is read by index, so that menu must keep at least one item. On
        // the root screen it reads "Fechar", and on any other screen "Voltar".
        if (mFragmentAtual instanceof VeiculoFragment) {
            menu.getItem(0).setTitle("Fechar");
        } else
            menu.getItem(0).setTitle("Voltar");

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs TaskCustomizador with this activity on every resume, including the first after
        // onCreate.
        new TaskCustomizador().execute(this);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same map as the menu item and skips the default behaviour, so the
        // key closes the activity only from the root screen.
        voltar();
    }

    /**
     * Swaps the root screen for the screen named by comando. For a string matching no constant,
     * the transaction is begun but never committed, and screen and menu stay as they were.
     */
    @Override
    public void onVeiculoFragmentInteration(String comando, Bundle dados) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (comando.equals(COMANDO_INFO)) {
            if (fragmentTransaction != null) {
                // The cached getter is called twice, but both calls return one instance: the first
                // call creates it and the second finds it set.
                fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, obterVeiculoInfoFragment()).commitAllowingStateLoss();
            }

            mFragmentAtual = obterVeiculoInfoFragment();

            controlarActionBar();

        } else if (comando.equals(COMANDO_STATUS)) {
            if (fragmentTransaction != null) {
                fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, obterVeiculoStatusFragment()).commitAllowingStateLoss();
            }

            mFragmentAtual = obterVeiculoStatusFragment();

            controlarActionBar();

        } else if (comando.equals(COMANDO_COMANDOS)) {
            if (fragmentTransaction != null) {
                fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, obterVeiculoComandosFragment()).commitAllowingStateLoss();
            }

            mFragmentAtual = obterVeiculoComandosFragment();

            controlarActionBar();
        } else if (comando.equals(COMANDO_FILTRO_ROTAS)) {
            if (fragmentTransaction != null) {
                fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, obterVeiculoFiltroRotasFragment()).commitAllowingStateLoss();
            }

            mFragmentAtual = obterVeiculoFiltroRotasFragment();

            controlarActionBar();
        } else if (comando.equals(COMANDO_BLUETOOTH)) {
            if (fragmentTransaction != null) {
                fragmentTransaction.remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, getBluetoothMenuFragment()).commitAllowingStateLoss();
            }

            mFragmentAtual = getBluetoothMenuFragment();

            controlarActionBar();
        }
    }


    @Override
    public void onVeiculoStatusFragmentInteraction(String param) {
        // Unlike other screens, details are built anew on each call from the vehicle and param, so
        // each opening gets its own instance.
        VeiculoStatusDetalhesFragment veiculoStatusDetalhesFragment = VeiculoStatusDetalhesFragment.newInstance(mVeiculo, param);

        getSupportFragmentManager().beginTransaction().remove(mFragmentAtual).add(R.id.espaco_fragments_veiculo, veiculoStatusDetalhesFragment).commitAllowingStateLoss();

        mFragmentAtual = veiculoStatusDetalhesFragment;

        controlarActionBar();
    }

    /**
     * Root list screen, created on first need. It takes no vehicle argument.
     */
    private VeiculoFragment obterVeiculoFragment() {
        if (mVeiculoFragment == null) {
            mVeiculoFragment = VeiculoFragment.newInstance();
        }
        return mVeiculoFragment;
    }

    private VeiculoInfoFragment obterVeiculoInfoFragment() {
        if (mVeiculoInfoFragment == null) {
            // The vehicle is passed only at creation. Since mVeiculo is set once in onCreate, the
            // cached screen always matches it.
            mVeiculoInfoFragment = VeiculoInfoFragment.newInstance(mVeiculo);
        }
        return mVeiculoInfoFragment;
    }

    private VeiculoStatusFragment obterVeiculoStatusFragment() {
        if (mVeiculoStatusFragment == null) {
            mVeiculoStatusFragment = VeiculoStatusFragment.newInstance(mVeiculo);
        }
        return mVeiculoStatusFragment;
    }

    private VeiculoComandosFragment obterVeiculoComandosFragment() {
        if (mVeiculoComandosFragment == null) {
            mVeiculoComandosFragment = VeiculoComandosFragment.newInstance(mVeiculo);
        }
        return mVeiculoComandosFragment;
    }

    public VeiculoFiltroRotasFragment obterVeiculoFiltroRotasFragment() {
        if (mVeiculoFiltroRotasFragment == null) {
            mVeiculoFiltroRotasFragment = VeiculoFiltroRotasFragment.newInstance(mVeiculo);
        }
        return mVeiculoFiltroRotasFragment;
    }

    public BluetoothMenuFragment getBluetoothMenuFragment() {
        if (mBluetoothMenuFragment == null) {
            mBluetoothMenuFragment = BluetoothMenuFragment.newInstance(mVeiculo);
        }

        return mBluetoothMenuFragment;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }
}
