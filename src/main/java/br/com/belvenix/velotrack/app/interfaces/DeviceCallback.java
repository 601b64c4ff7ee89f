/*
 * Callbacks that the Bluetooth connection code uses to report connect, disconnect, connect
 * failures, numeric error codes and received text.
 */
package br.com.belvenix.velotrack.app.interfaces;

import android.bluetooth.BluetoothDevice;

public interface DeviceCallback  {
	void onDeviceConnected(BluetoothDevice dev);
	void onDeviceDisconnected(BluetoothDevice dev,String data);
	void onConnectError(BluetoothDevice dev,String error);
	void onMessage(String message);
	void onError(int code);
}
