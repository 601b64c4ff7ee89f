/*
 * Drives the Bluetooth panel of VeiculoActivity, with the test playing the tracker through
 * Robolectric's shadow socket. Bytes the app writes are drained from the socket's output sink, and
 * replies are written into its input feeder. Each test opens the panel with the adapter on or off,
 * waits for each line the app sends, and answers so as to move the panel into the connected,
 * blocked, unblocked or failed state. Two nested shadows, applied per test through @Config,
 * replace the socket's connect or the device's socket creation with a failure.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;

import br.com.belvenix.velotrack.app.activities.VeiculoActivity;
import br.com.belvenix.velotrack.app.util.BluetoothUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Bluetooth block and unblock; the test plays the tracker's side through the shadow socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends Apoio {

    /** A tracker that does not answer the connection. */
    @Implements(BluetoothSocket.class)
    public static class RastreadorAusente extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            throw new IOException("sem resposta");
        }
    }

    /** A tracker whose channel can't be opened. */
    @Implements(BluetoothDevice.class)
    public static class RastreadorSemCanal extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("sem canal");
        }
    }

    private ActivityController<VeiculoActivity> controle;
    private VeiculoActivity tela;
    private Fragment menu;
    /**
     * Shadow of the socket the app opened. It stays null until the app creates one, and a test
     * resets it to null when it expects a new connection.
     */
    private ShadowBluetoothSocket rastreador;
    /**
     * Characters drained from the socket but not yet matched; esperarEnvio empties it after every
     * match.
     */
    private final StringBuilder enviado = new StringBuilder();

    private void abrirMenu(boolean ligado) throws Exception {
        // Both the platform default adapter and the one BluetoothUtil returns are set, so the
        // state holds whichever one the app reads.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(ligado);
        shadowOf(BluetoothUtil.getBluetoothAdapter()).setEnabled(ligado);
        controle = controleDoVeiculo("ABC1D23");
        tela = controle.get();
        // Posted work of the new screen finishes before the Bluetooth button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        tela.findViewById(R.id.btn_bt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The panel is whichever fragment the click placed in the vehicle screen's container;
        // desconectar pauses it after each test.
        menu = tela.getSupportFragmentManager().findFragmentById(R.id.espaco_fragments_veiculo);
    }

    private String estado() {
        return texto(tela, R.id.conexao_bluetooth);
    }

    private Button bloqueio() {
        return (Button) tela.findViewById(R.id.btn_block);
    }

    /** Waits until the app has sent the text, then drops what it sent so far. */
    private void esperarEnvio(final String texto) throws Exception {
        esperar(() -> {
            // The socket is picked up lazily because it only exists once the app has created it
            // after the click.
            if (rastreador == null && BluetoothUtil.getInstance().getMmSocket() != null) {
                rastreador = shadowOf(BluetoothUtil.getInstance().getMmSocket());
            }
            InputStream saida = rastreador == null ? null : rastreador.getOutputStreamSink();
            // available counts only bytes already written, so the loop drains without blocking and
            // the condition is checked again on the next looper pass.
            while (saida != null && saida.available() > 0) {
                enviado.append((char) saida.read());
            }
            return enviado.toString().contains(texto);
        });
        // Emptying after a match means the next wait sees only later output, so an earlier line
        // cannot satisfy it. For example, the status question must be sent again after "OK" and
        // cannot be matched by the first status question.
        enviado.setLength(0);
    }

    private void responder(String resposta) throws IOException {
        // The flush pushes the reply through to the app's reading side at once.
        rastreador.getInputStreamFeeder().write(resposta.getBytes(StandardCharsets.UTF_8));
        rastreador.getInputStreamFeeder().flush();
    }

    /** Connects and logs in as the tracker expects, up to the first status question. */
    private void conectar() throws Exception {
        abrirMenu(true);
        // The order is fixed: the app sends its password, is told it is authenticated, and sends
        // the second line before the panel shows "Conectado" and asks for the status.
        esperarEnvio("BTSENHA: 4321");
        responder("BT+AUTENTICADO:2.1*123456789012345/velotrack");
        esperarEnvio("BTCSENHA: dcbdf84b83");
        assertEquals("Conectado", estado());
        // Tests answer this status question with "+RET:9,54,8," followed by a last field.
        esperarEnvio("AT+CRWP=9,54,8");
    }

    @After
    public void desconectar() {
        // menu stays null when abrirMenu stopped before finding the panel, so the pause is skipped
        // then.
        if (menu != null) {
            menu.onPause();
        }
    }

    @Test
    public void conectaEntraEMostraOStatus() throws Exception {
        conectar();
        responder("+RET:9,54,8,0");
        // During the sleep the reading side can take the reply while the main looper is not run,
        // so the check below must still find the button empty.
        Thread.sleep(300);
        // The reply reaches the views through the main thread's looper, not from the reading thread.
        assertEquals("", bloqueio().getText().toString());
        esperar(() -> "Veículo Desbloqueado".equals(bloqueio().getText().toString()));
        assertTrue(visivel(bloqueio()));
    }

    @Test
    public void bloqueiaEDesbloqueia() throws Exception {
        conectar();
        // Judging by the two tests, a last field of 1 shows blocked and 0 shows unblocked.
        responder("+RET:9,54,8,1");
        esperar(() -> "Veículo Bloqueado".equals(bloqueio().getText().toString()));

        bloqueio().performClick();
        // A click while blocked sends command 71 with 0. After "OK" the app asks for the status
        // again, and a click while unblocked sends 1.
        esperarEnvio("AT+CRWP=9,71,1,0");
        responder("OK");
        esperarEnvio("AT+CRWP=9,54,8");
        responder("+RET:9,54,8,0");
        esperar(() -> "Veículo Desbloqueado".equals(bloqueio().getText().toString()));

        bloqueio().performClick();
        esperarEnvio("AT+CRWP=9,71,1,1");
    }

    @Test
    public void voltaATelaEConectaDeNovo() throws Exception {
        conectar();
        // As when a dialog covers the screen for a while.
        controle.pause().resume();
        rastreador = null;
        esperarEnvio("BTSENHA: 4321");
    }

    @Test
    public void respostaQueNaoAutenticaOfereceReconectar() throws Exception {
        abrirMenu(true);
        esperarEnvio("BTSENHA: 4321");
        // Any reply other than the authenticated line leaves the panel on "Sem conexão".
        responder("BT+SENHA?");
        esperar(() -> "Sem conexão".equals(estado()));
        assertTrue(visivel(tela.findViewById(R.id.btn_reconnect)));
    }

    @Test
    public void bluetoothDesligadoOfereceReconectar() throws Exception {
        abrirMenu(false);
        // With the adapter off the state is already set when the click returns, with no wait.
        assertEquals("Ligue o bluetooth e tente novamente", estado());
        assertTrue(visivel(tela.findViewById(R.id.btn_reconnect)));
    }

    @Test
    @Config(shadows = RastreadorAusente.class)
    public void falhaNaConexaoOfereceReconectar() throws Exception {
        abrirMenu(true);
        esperar(() -> "Falha na conexão".equals(estado()));
        assertTrue(visivel(tela.findViewById(R.id.btn_reconnect)));
    }

    @Test
    @Config(shadows = RastreadorSemCanal.class)
    public void canalQueNaoAbreOfereceReconectar() throws Exception {
        // The steps and expectations are the same, and only the @Config shadow differs, so both
        // failure points must end in "Falha na conexão".
        falhaNaConexaoOfereceReconectar();
    }
}
