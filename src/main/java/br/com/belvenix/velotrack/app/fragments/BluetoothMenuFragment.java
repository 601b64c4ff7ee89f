/*
 * Shows one vehicle's Bluetooth link and lets the user lock or unlock the vehicle. The vehicle
 * arrives serialized in the arguments, and onCreate gives its address, its password and a
 * DeviceCallback to the BluetoothUtil instance; onResume connects and onPause disconnects. Each
 * reply reaches onMessage and is read according to step. The first reply logs in, a short timer
 * then asks for the block status, and the status reply sets both the button and vehicle.isBlocked,
 * which decides whether the next tap sends block or unblock. Every callback moves its view changes
 * to the main looper.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.interfaces.DeviceCallback;
import br.com.belvenix.velotrack.app.util.BluetoothUtil;
import br.com.belvenix.velotrack.app.util.Serializador;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothMenuFragment extends Fragment {

    /**
     * onCreate needs these arguments, because it reads the same "veiculo" key and then uses the
     * vehicle without a null check.
     */
    public static BluetoothMenuFragment newInstance(Veiculo vehicle) {
        Serializador<Veiculo> serializer = new Serializador<Veiculo>();
        BluetoothMenuFragment fragment = new BluetoothMenuFragment();
        Bundle args = new Bundle();
        args.putByteArray("veiculo", serializer.serializarObjeto(vehicle));
        fragment.setArguments(args);
        return fragment;
    }

    private DeviceCallback deviceCallback;

    private TextView conexaoBT;
    private Button btnBlock;
    private Button btnReconnect;

    private BluetoothUtil bluetooth;

    private Veiculo vehicle;

    public BluetoothMenuFragment() {

        // Built in the constructor, before any view exists. The callbacks touch the views, so they
        // depend on events arriving only after connect, which onResume calls once onCreateView has
        // set the views.
        this.deviceCallback = new DeviceCallback() {

            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                Log.d("BLUETOOTH", "onDeviceConnected");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        btnReconnect.setVisibility(View.GONE);
                        btnBlock.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice device, String reason) {
                Log.d("BLUETOOTH", "onDeviceDisconnected");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        conexaoBT.setText("Sem conexão");
                        conexaoBT.setTextColor(0xFFDD2C00);

                        btnReconnect.setVisibility(View.VISIBLE);
                        btnBlock.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onMessage(final String msg) {
                Log.d("BLUETOOTH", "onMessage");

                Log.d("BLUETOOTH", msg);

                // Posted to the main looper like the other callbacks: this runs on BluetoothUtil's
                // reading thread, where views must not be changed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                // Any reply shows that the link is up, so the reconnect button is hidden whatever
                // the step is.
                btnReconnect.setVisibility(View.GONE);

                switch (step) {

                    case LOGIN:

                        bluetooth.loginDevice(msg);

                        conexaoBT.setText("Conectado");
                        conexaoBT.setTextColor(0xFF4CAF50);

                        // A one-shot Timer. After 100 ms its own thread moves step to BLOCK and
                        // asks for the status, and the cancel call inside the task ends that timer
                        // thread. As a result, step is written from a thread other than the main
                        // looper.
                        Timer currTimer = new Timer();
                        currTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                step = Step.BLOCK;
                                bluetooth.askBlockStatus();
                                currTimer.cancel();
                            }
                        }, 100);


                        break;

                    case OK_BLOCK:

                        // A reply without "OK" leaves step at OK_BLOCK, so the next reply is
                        // checked again. An "OK" starts a fresh status query, and its answer is
                        // read under BLOCK.
                        if (msg.contains("OK")) {

                            step = Step.BLOCK;
                            bluetooth.askBlockStatus();
                        }

                        break;

                    case BLOCK:

                        // the last character of the reply is the block flag ("0" = unlocked)
                        if (msg.substring(msg.length() - 1).equals("0")) {
                            setStatusBluetoothUnlocked();
                        } else {
                            // Any last character other than "0", such as "1", is treated as
                            // locked.
                            setStatusBluetoothBlocked();
                        }

                        break;
                }
                    }
                });
            }

            @Override
            public void onError(int resourceId) {
                Log.d("BLUETOOTH", "onError");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the disconnect and connect-error paths, this path leaves the text
                        // colour as it was.
                        conexaoBT.setText("Sem conexão");

                        btnReconnect.setVisibility(View.VISIBLE);
                        btnBlock.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onConnectError(BluetoothDevice device, String message) {
                Log.d("BLUETOOTH", "onConnectError");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        conexaoBT.setText("Falha na conexão");
                        conexaoBT.setTextColor(0xFFDD2C00);

                        btnReconnect.setVisibility(View.VISIBLE);
                        btnBlock.setVisibility(View.GONE);
                    }
                });
            }
        };
    }

    /**
     * The phase of the reply exchange, which decides how onMessage reads the next reply.
     */
    private enum Step {
        LOGIN,
        MESSAGE,
        BLOCK,
        OK_BLOCK
    }

    /**
     * Set to LOGIN only in onCreate. connectDevice does not reset it, so after a reconnect the
     * exchange carries on from the current step.
     */
    private Step step;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Serializador<Veiculo> serializer = new Serializador<Veiculo>();
            vehicle = serializer.deserializarObjeto(getArguments().getByteArray("veiculo"));
        }

        step = Step.LOGIN;

        bluetooth = BluetoothUtil.getInstance();
        bluetooth.setEndereco(vehicle.getBluetoothMac().toUpperCase());
        bluetooth.setSenha(vehicle.getBluetoothPassword());
        // Set here, before onResume connects, so the first connection events reach this fragment.
        bluetooth.setDeviceCallback(deviceCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_bluetooth_menu, container, false);

        conexaoBT = (TextView) rootView.findViewById(R.id.conexao_bluetooth);
        btnBlock = (Button) rootView.findViewById(R.id.btn_block);
        btnReconnect = (Button) rootView.findViewById(R.id.btn_reconnect);

        btnReconnect.setBackgroundColor(0xFF669900);

        btnReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetooth != null) {
                    connectDevice();
                }
            }
        });

        btnBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the command is sent, so that the acknowledgement, which may arrive
                // right away on the reading thread, is read under OK_BLOCK.
                step = Step.OK_BLOCK;

                // isBlocked reflects the last status reply, so a tap asks for the opposite state.
                // Before any reply it holds whatever the serialized vehicle carried.
                if (vehicle.isBlocked) {
                    bluetooth.unblock();
                } else {
                    bluetooth.block();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume and pairs with the disconnect in onPause, so the link is reopened
        // each time the fragment comes back.
        connectDevice();
    }

    @Override
    public void onPause() {
        super.onPause();
        bluetooth.desconectaBluetooth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback stays registered across pause and resume and is detached only when the
        // fragment is destroyed.
        bluetooth.removeDeviceCallback();
    }

    private void connectDevice() {

        // With Bluetooth off, no connection is tried, and the reconnect button lets the user try
        // again after turning it on.
        if (bluetooth.isTurnedOn()) {
            btnReconnect.setVisibility(View.GONE);
            conexaoBT.setText("Conectando");
            conexaoBT.setTextColor(0xFFFFEB3B);

            // The result comes back asynchronously through deviceCallback, which replaces the
            // "Conectando" text.
            bluetooth.connect();
        } else {
            conexaoBT.setText("Ligue o bluetooth e tente novamente");

            btnBlock.setVisibility(View.GONE);
            btnReconnect.setVisibility(View.VISIBLE);
            conexaoBT.setTextColor(0xFFDD2C00);
        }
    }

    /**
     * Called from the main-looper runnable in onMessage. Setting isBlocked here makes the next tap
     * on btnBlock send unblock.
     */
    public void setStatusBluetoothBlocked() {
        btnBlock.setText("Veículo Bloqueado");
        btnBlock.setBackgroundColor(0xFFCC0000);
        vehicle.isBlocked = true;
    }

    /**
     * The mirror of the blocked state: after this, the next tap on btnBlock sends block.
     */
    public void setStatusBluetoothUnlocked() {
        btnBlock.setText("Veículo Desbloqueado");
        btnBlock.setBackgroundColor(0xFF669900);
        vehicle.isBlocked = false;
    }
}
