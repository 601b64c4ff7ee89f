/*
 * Covers how the app starts: the splash delay, the login screen against the stub server, and the
 * user VelotrackSession keeps. sessao() reaches the same preferences the app uses, so a saved user
 * makes the login screen go straight to PrincipalActivity, while a refused login leaves the id at
 * -1. telaLogin fills the fields and presses the access button. Answers from the server are
 * awaited with esperar, while checks decided on the device need only one looper idle.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import br.com.belvenix.velotrack.app.activities.LoginActivity;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.activities.SplashActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Splash, login and the kept session. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest extends Apoio {

    private VelotrackSession sessao() {
        // getInstance keeps one instance per application context, so this returns the instance the
        // app's screens also use.
        return VelotrackSession.getInstance(RuntimeEnvironment.getApplication());
    }

    private LoginActivity telaLogin(String usuario, String senha, boolean termos) {
        return telaLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), usuario, senha, termos);
    }

    private LoginActivity telaLogin(LoginActivity login, String usuario, String senha, boolean termos) {
        ((EditText) login.findViewById(R.id.campo_usuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.campo_senha)).setText(senha);
        ((CheckBox) login.findViewById(R.id.aceiteCheckBox)).setChecked(termos);
        // The click only starts the login; callers wait afterwards because the server's answer
        // arrives later.
        login.findViewById(R.id.botao_acessar).performClick();
        return login;
    }

    @Test
    public void splashMostraAImagemEDepoisAbreOLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_image)).getDrawable());
        // Before the delay passes, the splash is still up.
        assertFalse(splash.isFinishing());

        // idleFor advances the looper clock by 2000 ms, running the delayed task that opens the
        // login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(LoginActivity.class.getName(), proxima(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginAceitoAbreAPrincipalEGuardaOUsuario() throws Exception {
        final LoginActivity login = telaLogin("alfa", "alfa123", true);
        // Finishing is the sign that the login went through.
        esperar(() -> login.isFinishing());

        assertEquals(PrincipalActivity.class.getName(), proxima(login).getComponent().getClassName());
        // 1 is alfa's id on the stub server.
        assertEquals(1, sessao().carregar().getId());

        sessao().sair();
        LoginActivity seguinte = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // sair has cleared the session, yet the new screen is filled with "alfa", so the
        // remembered name is kept outside what sair clears.
        assertEquals("alfa", texto(seguinte, R.id.campo_usuario));
    }

    @Test
    public void loginNaTelaRecriadaAbreAPrincipal() throws Exception {
        // As after the screen is turned: the activity is made again from its saved state.
        final LoginActivity login = telaLogin(Robolectric.buildActivity(LoginActivity.class).setup().recreate().get(), "alfa", "alfa123", true);
        // After the recreation the same click must still lead to the main screen.
        esperar(() -> login.isFinishing());
        assertEquals(PrincipalActivity.class.getName(), proxima(login).getComponent().getClassName());
    }

    @Test
    public void loginRecusadoMostraOErro() throws Exception {
        final LoginActivity errada = telaLogin("alfa", "errada", true);
        esperar(() -> visivel(errada.findViewById(R.id.msg_erro)));
        assertEquals(errada.getString(R.string.texto_erro_login), texto(errada, R.id.msg_erro));
        // A refused login saves nothing, so the id stays at the -1 default.
        assertEquals(-1, sessao().carregar().getId());

        LoginActivity vazia = telaLogin("alfa", "", true);
        // An empty password gets the same message after a single idle, without waiting on the
        // server.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(vazia.getString(R.string.texto_erro_login), texto(vazia, R.id.msg_erro));
        assertTrue(visivel(vazia.findViewById(R.id.msg_erro)));

        LoginActivity semTermos = telaLogin("alfa", "alfa123", false);
        shadowOf(Looper.getMainLooper()).idle();
        // Unchecked terms give their own message, and no login happens: the id stays -1 and the
        // screen stays open.
        assertEquals(semTermos.getString(R.string.texto_erro_checkbox), texto(semTermos, R.id.msg_erro));
        assertEquals(-1, sessao().carregar().getId());
        assertFalse(semTermos.isFinishing());
    }

    @Test
    public void sessaoGuardadaVaiDiretoParaAPrincipal() {
        // Any id other than -1 is what makes the login screen move on at once.
        sessao().salvar(new Usuario(1, "uid", 10, "#2E7D32"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The move is posted, so the looper is idled before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PrincipalActivity.class.getName(), proxima(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void botoesDeRegistroETermosAbremONavegador() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(visivel(login.findViewById(R.id.botao_registrar_device)));

        login.findViewById(R.id.botao_registrar_device).performClick();
        Intent registro = proxima(login);
        assertEquals(Intent.ACTION_VIEW, registro.getAction());
        assertEquals("http://registro.example", registro.getDataString());

        login.findViewById(R.id.openTermsbutton).performClick();
        Intent termos = proxima(login);
        assertEquals(Intent.ACTION_VIEW, termos.getAction());
        // The terms button opens the terms PDF through a viewer address that wraps the PDF's own
        // link.
        assertEquals("http://docs.google.com/viewer?url=https://termos.example/termodeuso/termo.pdf", termos.getDataString());
    }
}
