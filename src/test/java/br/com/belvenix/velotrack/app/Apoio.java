/*
 * Shared base for the Robolectric tests. It starts the stub web server once per test class, drives
 * the main looper until a condition holds, and builds screens in the state the tests need.
 * principal logs in through the real client and waits for the position list. controleDoVeiculo
 * builds on principal and answers the vehicle list's request as that list would, so every vehicle
 * screen is reached through a login and a loaded main screen.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.activities.VeiculoActivity;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
import java.util.concurrent.Callable;

import velotrack.stub.StubServer;

/** What the tests share: the stub server, waiting on the main looper, logging in. */
public abstract class Apoio {

    @BeforeClass
    public static void iniciarStub() throws Exception {
        try {
            StubServer.start();
        } catch (BindException e) {
            // Already serving, started from another Robolectric sandbox of this JVM.
        }
    }

    /** Runs the main looper until the condition holds; background tasks go on meanwhile. */
    public static void esperar(Callable<Boolean> condicao) throws Exception {
        // Twenty seconds from now; past this the wait fails instead of hanging the run.
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs every queued main-thread message, so results posted by background
            // threads reach the views before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.call()) {
                return;
            }
            // The deadline is checked only after a false condition, so a condition met on the last
            // pass still passes.
            assertTrue("condição não atingida a tempo", System.currentTimeMillis() < limite);
            // The short pause gives background threads time to post their results between looper
            // passes.
            Thread.sleep(10);
        }
    }

    /** Logs in through the app's web service client, which keeps the user in VelotrackSession. */
    public static void logar(String usuario, String senha) throws Exception {
        // login returns whether the server accepted the user; asserting here stops the test at the
        // login rather than later at a missing user.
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

    /** The main screen of a user, once its list is loaded. */
    public static PrincipalActivity principal(String usuario, String senha) throws Exception {
        logar(usuario, senha);
        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        final ListView lista = (ListView) principal.findViewById(R.id.lista_posicoes);
        // A count of zero means the server's answer has not yet been posted to the list.
        esperar(() -> lista.getAdapter().getCount() > 0);
        return principal;
    }

    /** The vehicle screen, opened as the main screen opens it when the vehicle list picks a vehicle. */
    public static VeiculoActivity abrirVeiculo(String codigo) throws Exception {
        return controleDoVeiculo(codigo).get();
    }

    /** The same, with the controller that pauses, resumes or recreates it. */
    public static ActivityController<VeiculoActivity> controleDoVeiculo(String codigo) throws Exception {
        PrincipalActivity principal = principal("alfa", "alfa123");
        // Clicking the vehicles item starts the vehicle list. receiveResult then hands the main
        // screen that started intent's result with code 100 and the chosen code under
        // "vehicle_code", as if the list had returned it.
        shadowOf(principal).clickMenuItem(R.id.action_veiculos);
        shadowOf(principal).receiveResult(proxima(principal), 100, new Intent().putExtra("vehicle_code", codigo));
        // proxima now returns the intent the main screen started in reply to that result, which
        // carries the vehicle into VeiculoActivity.
        return Robolectric.buildActivity(VeiculoActivity.class, proxima(principal)).setup();
    }

    /** The title of the first menu item, as the action bar shows it. */
    public static String tituloDoMenu(View view) {
        // Matched by simple class name, so the check holds whichever package the action bar's item
        // view comes from.
        if (view.getClass().getSimpleName().equals("ActionMenuItemView")) {
            return ((TextView) view).getText().toString();
        }
        // Depth-first through the children; the first item view found wins, and null means the
        // tree has none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String titulo = tituloDoMenu(((ViewGroup) view).getChildAt(i));
                if (titulo != null) {
                    return titulo;
                }
            }
        }
        return null;
    }
}
