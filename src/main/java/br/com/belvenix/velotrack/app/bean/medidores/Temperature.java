package br.com.belvenix.velotrack.app.bean.medidores;

import org.json.JSONObject;

import java.io.Serializable;

/** One temperature sensor reading. */
public class Temperature implements Serializable {

    private int temperatureSequence;
    private String temperature;

    public Temperature(JSONObject o) {
        temperatureSequence = o.optInt("temperatureSequence");
        temperature = o.optString("temperature");
    }

    public int getTemperatureSequence() {
        return temperatureSequence;
    }

    public String getTemperature() {
        return temperature;
    }
}
