package br.com.belvenix.velotrack.app.bean;

import org.json.JSONObject;

/**
 * A remote command that the server offers for a vehicle.
 */
public class Comando {

    private int idModelCommand;
    private String description;
    private String textConfirm;
    private String commandText;
    private String buttonCollor;
    private boolean blocked;
    private boolean loading;

    public Comando(JSONObject o) {
        idModelCommand = o.optInt("idModelCommand");
        description = o.optString("description");
        textConfirm = o.optString("textConfirm");
        commandText = o.optString("commandText");
        buttonCollor = o.optString("buttonCollor");
        blocked = o.optBoolean("blocked");
    }

    public int getIdModelCommand() {
        return idModelCommand;
    }

    public String getDescription() {
        return description;
    }

    public String getTextConfirm() {
        return textConfirm;
    }

    public String getCommandText() {
        return commandText;
    }

    public String getButtonCollor() {
        return buttonCollor;
    }

    public void setButtonCollor(String buttonCollor) {
        this.buttonCollor = buttonCollor;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
