package br.com.belvenix.velotrack.app.bean;

import android.graphics.Color;

import br.com.belvenix.velotrack.app.bean.medidores.Battery;
import br.com.belvenix.velotrack.app.bean.medidores.DigitalAnalog;
import br.com.belvenix.velotrack.app.bean.medidores.Smc;
import br.com.belvenix.velotrack.app.bean.medidores.Smpt;
import br.com.belvenix.velotrack.app.bean.medidores.Temperature;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A vehicle as the server records it at one moment: its current position in the vehicle list, or
 * one recorded position of a route. The text fields of info and the sensor lists are filled later
 * by WebServiceVelotrack.
 */
public class Veiculo implements Serializable {

    private int idDevice;
    private String vehicleCode;
    private String description;
    private int color;
    private String location;
    private boolean fenceFromUser;
    private boolean interestPointFromUser;
    private long idTransaction;
    private String bluetoothMac;
    private String bluetoothPassword;
    private double latitude;
    private double longitude;

    private String commandDate;
    private String driver;
    private String connected;
    private String speed;
    private String recordType;
    private String hour;
    private String odometer;
    private String address;

    private List<Smpt> smpt = new ArrayList<Smpt>();
    private List<Smc> smc = new ArrayList<Smc>();
    private List<DigitalAnalog> digital = new ArrayList<DigitalAnalog>();
    private List<DigitalAnalog> analog = new ArrayList<DigitalAnalog>();
    private List<Battery> battery = new ArrayList<Battery>();
    private List<Temperature> temperature = new ArrayList<Temperature>();

    public boolean hasSmpt;
    public boolean hasSmc;
    public boolean hasDigital;
    public boolean hasAnalog;
    public boolean hasBatteryInfo;
    public boolean hasTemperatureInfo;

    public boolean isBlocked;

    public Veiculo(JSONObject o) {
        idDevice = o.optInt("idDevice");
        vehicleCode = o.optString("vehicleCode");
        description = o.optString("description");
        color = Color.parseColor(o.optString("color", "#000000"));
        location = o.optString("location");
        fenceFromUser = o.optBoolean("fenceFromUser");
        interestPointFromUser = o.optBoolean("interestPointFromUser");
        idTransaction = o.optLong("idTransaction");
        bluetoothMac = o.optString("bluetoothMac");
        bluetoothPassword = o.optString("bluetoothPassword");
        latitude = o.optDouble("latitude");
        longitude = o.optDouble("longitude");
    }

    /** Takes the latest data that the server's info answer gives. */
    public void setInfo(JSONObject o) {
        commandDate = o.optString("commandDate");
        driver = o.optString("driver");
        connected = o.optString("connected");
        speed = o.optString("speed");
        recordType = o.optString("recordType");
        hour = o.optString("hour");
        odometer = o.optString("odometer");
        address = o.optString("address");
    }

    public int getIdDevice() {
        return idDevice;
    }

    public String getVehicleCode() {
        return vehicleCode;
    }

    public String getDescription() {
        return description;
    }

    public int getColor() {
        return color;
    }

    public String getLocation() {
        return location;
    }

    public boolean isFenceFromUser() {
        return fenceFromUser;
    }

    public boolean isInterestPointFromUser() {
        return interestPointFromUser;
    }

    public long getIdTransaction() {
        return idTransaction;
    }

    public String getBluetoothMac() {
        return bluetoothMac;
    }

    public String getBluetoothPassword() {
        return bluetoothPassword;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCommandDate() {
        return commandDate;
    }

    public String getDriver() {
        return driver;
    }

    public String getConnected() {
        return connected;
    }

    public String getSpeed() {
        return speed;
    }

    public String getRecordType() {
        return recordType;
    }

    public String getHour() {
        return hour;
    }

    public String getOdometer() {
        return odometer;
    }

    public String getAddress() {
        return address;
    }

    public List<Smpt> getSmpt() {
        return smpt;
    }

    public void setSmpt(List<Smpt> smpt) {
        this.smpt = smpt;
        hasSmpt = true;
    }

    public List<Smc> getSmc() {
        return smc;
    }

    public void setSmc(List<Smc> smc) {
        this.smc = smc;
        hasSmc = true;
    }

    public List<DigitalAnalog> getDigital() {
        return digital;
    }

    public void setDigital(List<DigitalAnalog> digital) {
        this.digital = digital;
        hasDigital = true;
    }

    public List<DigitalAnalog> getAnalog() {
        return analog;
    }

    public void setAnalog(List<DigitalAnalog> analog) {
        this.analog = analog;
        hasAnalog = true;
    }

    public List<Battery> getBattery() {
        return battery;
    }

    public void setBattery(List<Battery> battery) {
        this.battery = battery;
        hasBatteryInfo = true;
    }

    public List<Temperature> getTemperature() {
        return temperature;
    }

    public void setTemperature(List<Temperature> temperature) {
        this.temperature = temperature;
        hasTemperatureInfo = true;
    }
}
