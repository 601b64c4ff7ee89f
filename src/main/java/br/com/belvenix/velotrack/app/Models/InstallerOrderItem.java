package br.com.belvenix.velotrack.app.Models;

/**
 * Only the type that BluetoothUtil's installer order setter and getter carry; nothing fills it.
 */
public class InstallerOrderItem {
}
