package br.com.belvenix.velotrack.app.bean.medidores;

import org.json.JSONObject;

/** One battery reading: a description and its value, as an input is. */
public class Battery extends DigitalAnalog {

    public Battery(JSONObject o) {
        super(o);
    }
}
