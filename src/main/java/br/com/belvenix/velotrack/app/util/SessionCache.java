package br.com.belvenix.velotrack.app.util;

import br.com.belvenix.velotrack.app.bean.Veiculo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The vehicles loaded in this run of the app, by vehicle code. The screens get the same objects
 * back, so sensor data fetched into them once is reused.
 */
public class SessionCache {

    private static final SessionCache instance = new SessionCache();

    private final Map<String, Veiculo> mVeiculos = new HashMap<String, Veiculo>();

    public static SessionCache getInstance() {
        return instance;
    }

    public synchronized void setVeiculos(List<Veiculo> veiculos) {
        mVeiculos.clear();
        for (Veiculo veiculo : veiculos) {
            mVeiculos.put(veiculo.getVehicleCode(), veiculo);
        }
    }

    /** The vehicle kept this session, or null. */
    public synchronized Veiculo getVeiculo(String vehicleCode) {
        return mVeiculos.get(vehicleCode);
    }
}
