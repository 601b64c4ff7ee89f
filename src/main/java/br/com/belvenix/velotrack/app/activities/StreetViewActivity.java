/*
 * Shows a Street View panorama at a point passed in the coordenadas intent extra. onCreate
 * requests the panorama asynchronously and parses the extra into mLatitude and mLongitude;
 * onStreetViewPanoramaReady then moves the panorama to that point.
 */
package br.com.belvenix.velotrack.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.util.Serializador;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class StreetViewActivity extends AppCompatActivity implements
		OnStreetViewPanoramaReadyCallback {
    private double mLatitude;
    private double mLongitude;

    private Serializador<LatLng> coordenadasSerializador = new Serializador<>();

	StreetViewPanorama streetView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.street_view_activity);

        StreetViewPanoramaFragment streetViewPanoramaFragment =
                (StreetViewPanoramaFragment) getFragmentManager().findFragmentById(R.id.g_map_street);

        streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);

        // Without the extra both fields stay 0.0, so the panorama is placed at latitude 0,
        // longitude 0.
        if(getIntent().hasExtra("coordenadas")){

            String coordenadaStr = getIntent().getStringExtra("coordenadas");

            // Latitude e longitude vêm na segunda e terceira posições
            String [] coordenadas = coordenadaStr.split(",");
            // The string needs at least three comma-separated parts, else indexing throws; for
            // example "p,-23.5,-46.6" gives latitude -23.5 and longitude -46.6, and the first part
            // is ignored.
            mLatitude = Double.parseDouble(coordenadas[1]);
            mLongitude = Double.parseDouble(coordenadas[2]);

            Log.d("Coordenadas", coordenadaStr);
        }
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama streetView) {

        this.streetView = streetView;

        // Reads the fields when the callback arrives, so it relies on onCreate having parsed the
        // extra before then.
        LatLng posicao = new LatLng(mLatitude, mLongitude);
        streetView.setPosition(posicao);
	}
}
