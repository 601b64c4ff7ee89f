package br.com.belvenix.velotrack.app.bean.medidores;

import org.json.JSONObject;

import java.io.Serializable;

/** A digital or analog input; a digital value of "1" is on. */
public class DigitalAnalog implements Serializable {

    private String description;
    private String value;

    public DigitalAnalog(JSONObject o) {
        description = o.optString("description");
        value = o.optString("value");
    }

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }
}
