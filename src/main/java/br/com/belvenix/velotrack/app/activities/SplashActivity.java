/*
 * Shows a splash image for two seconds, then opens LoginActivity and finishes, so Back does not
 * return to the splash.
 */
package br.com.belvenix.velotrack.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import br.com.belvenix.velotrack.app.R;

public class SplashActivity extends Activity implements Runnable{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView splashImage = (ImageView) findViewById(R.id.splash_image);


        // Center-crop only when url_registro is set; otherwise the layout's scale type stays.
        if(!getString(R.string.url_registro).equals(""))
            splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);


        // The activity itself is the Runnable; 2000 ms later run() starts the login screen.
        new Handler().postDelayed(this, 2000);
    }


    @Override
    public void run() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
