package br.com.belvenix.velotrack.app.bean.medidores;

import org.json.JSONObject;

import java.io.Serializable;

/** One tyre of the tyre pressure monitoring (SMPT). */
public class Smpt implements Serializable {

    private int tpmsSequence;
    private String tpmsName;
    private String pressure;
    private String temperature;
    private boolean active;
    private boolean batery;
    private boolean leak;

    public Smpt(JSONObject o) {
        tpmsSequence = o.optInt("tpmsSequence");
        tpmsName = o.optString("tpmsName");
        pressure = o.optString("pressure");
        temperature = o.optString("temperature");
        active = o.optBoolean("active");
        batery = o.optBoolean("batery");
        leak = o.optBoolean("leak");
    }

    public int getTpmsSequence() {
        return tpmsSequence;
    }

    public String getTpmsName() {
        return tpmsName;
    }

    public String getPressure() {
        return pressure;
    }

    public String getTemperature() {
        return temperature;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isBatery() {
        return batery;
    }

    public boolean isLeak() {
        return leak;
    }
}
