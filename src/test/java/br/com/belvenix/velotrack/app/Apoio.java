package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;

import org.junit.BeforeClass;

import java.util.concurrent.Callable;

import velotrack.stub.StubServer;

/** What the tests share: the stub server, waiting on the main looper, logging in. */
public abstract class Apoio {

    @BeforeClass
    public static void iniciarStub() throws Exception {
        StubServer.start();
    }

    /** Runs the main looper until the condition holds; background tasks go on meanwhile. */
    public static void esperar(Callable<Boolean> condicao) throws Exception {
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.call()) {
                return;
            }
            assertTrue("condição não atingida a tempo", System.currentTimeMillis() < limite);
            Thread.sleep(10);
        }
    }

    /** Logs in through the app's web service client, which keeps the user in VelotrackSession. */
    public static void logar(String usuario, String senha) throws Exception {
        assertTrue(WebServiceVelotrack.getInstance(RuntimeEnvironment.getApplication()).login(usuario, senha));
    }

    public static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean visivel(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static Intent proxima(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
