package br.com.belvenix.velotrack.app.bean.medidores;

import org.json.JSONObject;

import java.io.Serializable;

/** One SMC sensor reading. */
public class Smc implements Serializable {

    private int sensorId;
    private String value;

    public Smc(JSONObject o) {
        sensorId = o.optInt("sensorId");
        value = o.optString("value");
    }

    public int getSensorId() {
        return sensorId;
    }

    public String getValue() {
        return value;
    }
}
