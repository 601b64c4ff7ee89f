/*
 * Static helpers for an Android UI: an OK-only alert dialog, the locale string, word wrapping by
 * counting spaces, and picking the newer of the GPS and network last-known fixes. The methods
 * share no state and can be called in any order.
 */
package br.com.belvenix.velotrack.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.Locale;

public class AppHelper {

	public static final String TAG = "AppHelper";

	public AppHelper() {
	}

	
    public static String getLang(){
        return Locale.getDefault().toString();
    }    
    
	/**
	 * Builds a cancelable dialog whose only button just closes it, and shows it at once, so ctx
	 * must be able to host a dialog.
	 */
	public static void showMessage(String mensagem,String titulo,Context ctx)
	{
		final AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(ctx);
		alertDialog.setMessage(mensagem);
		alertDialog.setTitle(titulo);
		alertDialog.setCancelable(true);
		alertDialog.setNegativeButton("OK",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int arg1) {
	        }
		});
		AlertDialog alert = alertDialog.create();
		alert.show();
		return;
	}

	/**
	 * Every colLen-th space becomes a newline and other spaces stay as spaces. For example, with
	 * colLen 2, "a b c d" becomes "a b\nc d". A null text, or colLen 0, which makes the modulo
	 * throw, is caught and logged, and whatever was built so far is returned.
	 */
	public static String wrapText(String texto,int colLen)
	{
		Integer a = 0;
		Integer count = 0;
		String result = "";
		try
		{
			while(a < texto.length())
			{
				if(texto.substring(a, a+1).equals(" "))
				{
					count++;
					if(count % colLen == 0)
					{
						result += "\n";
					} else {
						result += " ";
					}
				} else {
					result += texto.substring(a, a+1);
				}
				a++;
			}
		} catch (Exception e) {
				Log.d("wrapText", "Falha ao executar AppHelper.wrapText");
		}
		return result;
	}	

	/**
	 * Returns null if location permission is missing.
	 */
	public static Location getLastBestLocation(Activity activity) {
		LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		Location locationGPS = null;
		Location locationNet = null;
		try {
			locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			Log.d(TAG,e.getMessage());
			return null;
		}

		long GPSLocationTime = 0;
		if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }

		long NetLocationTime = 0;

		if (null != locationNet) {
			NetLocationTime = locationNet.getTime();
		}

		// GPS wins only when it is strictly newer. A tie, including both fixes being missing (both
		// times 0), returns the network fix, which may be null.
		if ( 0 < GPSLocationTime - NetLocationTime ) {
			return locationGPS;
		}
		else {
			return locationNet;
		}

	}

}
