/*
 * Exercises the vehicle screen's data fragments against the stub server: the info page, the status
 * blocks with their detail lists, and the command grid. atual and esperar run the main looper
 * before looking, because both fragment changes and server answers are posted to it.
 * ShadowPausedAsyncTask.overrideExecutor collects background tasks in a list, so a test decides
 * when they run relative to leaving a screen. SessionCache and WebServiceVelotrack are singletons
 * shared across steps, so data one step loads is what later checks see.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.activities.VeiculoActivity;
import br.com.belvenix.velotrack.app.bean.Comando;
import br.com.belvenix.velotrack.app.bean.medidores.Smc;
import br.com.belvenix.velotrack.app.fragments.VeiculoFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoStatusDetalhesFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoStatusFragment;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.Serializador;
import br.com.belvenix.velotrack.app.util.SessionCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The vehicle's data from the server: info, sensor status and commands, opened from VeiculoActivity. */
@RunWith(RobolectricTestRunner.class)
public class DadosDoVeiculoTest extends Apoio {

    private static Fragment atual(VeiculoActivity tela) {
        // Idling first commits pending fragment transactions, so the lookup returns the fragment
        // the last click opened, not the previous one.
        shadowOf(Looper.getMainLooper()).idle();
        return tela.getSupportFragmentManager().findFragmentById(R.id.espaco_fragments_veiculo);
    }

    private static String celula(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    private static int imagem(View linha, int id) {
        // Icons are compared by the resource they were created from, e.g. R.drawable.on against
        // R.drawable.off.
        return shadowOf(((ImageView) linha.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void infoMostraOsUltimosDadosDoVeiculo() throws Exception {
        final VeiculoActivity tela = abrirVeiculo("ABC1D23");
        atual(tela).getView().findViewById(R.id.botao_info).performClick();
        // The info view becomes visible once its load has finished.
        esperar(() -> visivel(atual(tela).getView()));

        // Parallel arrays: view campos[i] must show valores[i], the stub's data for ABC1D23.
        int[] campos = {R.id.data, R.id.veiculo, R.id.motorista, R.id.ligado, R.id.velocidade, R.id.tipo, R.id.tempo, R.id.odometro, R.id.address};
        String[] valores = {"14/12/2026", "ABC1D23", "João Silva", "Desligado", "0 km/h", "Parado", "09:15", "120327 km", "Parque Ibirapuera, São Paulo"};
        for (int i = 0; i < campos.length; i++) {
            assertEquals(valores[i], texto(tela, campos[i]));
        }
    }

    @Test
    public void veiculoDeOutroClienteVoltaAosBlocos() throws Exception {
        // Logging in as beta first fills SessionCache with beta's vehicles so BET0A00 can be
        // serialized; the alfa login afterwards is what makes the server refuse it.
        principal("beta", "beta123");
        Intent pedido = new Intent().putExtra("veiculo", new Serializador<>().serializarObjeto(SessionCache.getInstance().getVeiculo("BET0A00")));
        logar("alfa", "alfa123");
        final VeiculoActivity tela = Robolectric.buildActivity(VeiculoActivity.class, pedido).setup().get();

        atual(tela).getView().findViewById(R.id.botao_info).performClick();
        // The refused info load sends the screen back to the blocks, VeiculoFragment.
        esperar(() -> atual(tela) instanceof VeiculoFragment);

        atual(tela).getView().findViewById(R.id.botao_status).performClick();
        atual(tela).getView().findViewById(R.id.botao_digital).performClick();
        // A refused detail list likewise returns to the status blocks.
        esperar(() -> atual(tela) instanceof VeiculoStatusFragment);

        // Left while the refused call is on its way: its answer finds the screen gone.
        List<Runnable> emSegundoPlano = new ArrayList<>();
        // The executor only collects, so the refused call runs after the back press below, with
        // its screen gone.
        ShadowPausedAsyncTask.overrideExecutor(emSegundoPlano::add);
        atual(tela).getView().findViewById(R.id.botao_digital).performClick();
        atual(tela);
        tela.onBackPressed();
        emSegundoPlano.forEach(Runnable::run);
        // The late answer must leave the status blocks in place without failing.
        assertTrue(atual(tela) instanceof VeiculoStatusFragment);
    }

    @Test
    public void statusListaCadaCategoriaSobSeuCabecalho() throws Exception {
        final VeiculoActivity tela = abrirVeiculo("ABC1D23");
        atual(tela).getView().findViewById(R.id.botao_status).performClick();

        int[] blocos = {R.id.botao_smc, R.id.botao_smpt, R.id.botao_digital, R.id.botao_analogico, R.id.botao_bateria, R.id.botao_temperatura};
        int[] cabecalhos = {R.id.header_smc, R.id.header_smpt, R.id.header_digital, R.id.header_analogico, R.id.header_bateria, R.id.header_temperatura};
        // Expected rows per block, in the order of blocos; e.g. the smpt block lists two tyres.
        int[] quantos = {2, 2, 2, 1, 2, 1};
        View[] primeiras = new View[6];
        List<Runnable> emSegundoPlano = new ArrayList<>();
        // The first block's load is held so that it can be run by hand before the list is
        // inspected.
        ShadowPausedAsyncTask.overrideExecutor(emSegundoPlano::add);
        for (int i = 0; i < blocos.length; i++) {
            atual(tela).getView().findViewById(blocos[i]).performClick();
            if (i == 0) {
                // What the background call loads reaches the list on the main thread only.
                atual(tela);
                // Later blocks load without being held.
                ShadowPausedAsyncTask.overrideExecutor(null);
                emSegundoPlano.forEach(Runnable::run);
                // The held task ran on the test thread, but its result reaches the list only
                // through the main looper, which has not run yet, so the list is still empty.
                assertEquals(0, ((ListView) tela.findViewById(R.id.lista)).getAdapter().getCount());
            }
            final View detalhes = atual(tela).getView();
            final ListView lista = (ListView) detalhes.findViewById(R.id.lista);
            final int n = quantos[i];
            // The isFinishing check keeps a screen that closed from being taken for one that
            // loaded.
            esperar(() -> lista.getAdapter().getCount() == n && !tela.isFinishing());
            for (int c = 0; c < cabecalhos.length; c++) {
                // Only the header of the opened block, where c == i, is visible.
                assertEquals(c == i, visivel(detalhes.findViewById(cabecalhos[c])));
            }
            // Row 0 of each block is kept for checks after the loop.
            primeiras[i] = lista.getAdapter().getView(0, null, lista);
            // Second rows are checked for smpt (i == 1) and digital (i == 2), where they differ
            // from the first: the right tyre's flag is off where the left one's is on.
            if (i == 1 || i == 2) {
                View segunda = lista.getAdapter().getView(1, null, lista);
                if (i == 1) {
                    assertEquals("Dianteiro direito", celula(segunda, R.id.lista_item_smpt_nome));
                    assertEquals(R.drawable.on, imagem(segunda, R.id.lista_item_smpt_ativo));
                    assertEquals(R.drawable.off, imagem(segunda, R.id.lista_item_smpt_bateria));
                    assertEquals(R.drawable.off, imagem(segunda, R.id.lista_item_smpt_flag));
                } else {
                    assertEquals(R.drawable.off, imagem(segunda, R.id.lista_item_digital_icone));
                }
            }
            // Each pass starts again from the status blocks.
            tela.onBackPressed();
            assertTrue(atual(tela) instanceof VeiculoStatusFragment);
        }
        assertEquals("Porta fechada", celula(primeiras[0], R.id.lista_item_smc_valor));
        assertEquals("Dianteiro esquerdo", celula(primeiras[1], R.id.lista_item_smpt_nome));
        assertEquals("110 psi", celula(primeiras[1], R.id.lista_item_smpt_pressao));
        assertEquals("38 °C", celula(primeiras[1], R.id.lista_item_smpt_temperatura));
        assertEquals(R.drawable.on, imagem(primeiras[1], R.id.lista_item_smpt_flag));
        assertEquals("Ignição", celula(primeiras[2], R.id.lista_item_digital_identificador));
        assertEquals(R.drawable.on, imagem(primeiras[2], R.id.lista_item_digital_icone));
        assertEquals("72%", celula(primeiras[3], R.id.lista_item_analogico_valor));
        assertEquals("24.8 V", celula(primeiras[4], R.id.lista_item_bateria_valor));
        assertEquals("-18 °C", celula(primeiras[5], R.id.lista_item_temperatura_valor));

        // Loaded once this session: opened again, it comes from SessionCache with no new request.
        List<Smc> carregados = SessionCache.getInstance().getVeiculo("ABC1D23").getSmc();
        atual(tela).getView().findViewById(R.id.botao_smc).performClick();
        final ListView lista = (ListView) atual(tela).getView().findViewById(R.id.lista);
        esperar(() -> lista.getAdapter().getCount() == 2);
        // The same list instance, not merely an equal one, so the data was not fetched and stored
        // again.
        assertSame(carregados, SessionCache.getInstance().getVeiculo("ABC1D23").getSmc());
    }

    /** Runs the main looper one message at a time, so that a state between two messages is seen. */
    private static void esperarPasso(Callable<Boolean> condicao) throws Exception {
        long limite = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condicao.call()) {
            assertTrue(System.currentTimeMillis() < limite);
            // When nothing is queued the helper sleeps so background threads can post; otherwise
            // it runs one task and re-checks, catching a passing state such as loading before the
            // next message clears it.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }

    @Test
    public void comandosSaoEnviadosEBloqueadosAteAEntrega() throws Exception {
        VeiculoActivity tela = abrirVeiculo("ABC1D23");
        atual(tela).getView().findViewById(R.id.botao_comandos).performClick();
        final GridView grade = (GridView) atual(tela).getView().findViewById(R.id.grid);
        // The stub gives ABC1D23 two commands.
        esperar(() -> grade.getAdapter().getCount() == 2);
        View celula = grade.getAdapter().getView(0, null, grade);
        assertEquals("Bloquear", celula(celula, R.id.nome));
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) celula.findViewById(R.id.nome).getBackground()).getColor());

        grade.performItemClick(null, 0, 0);
        // Cancelling the confirmation must send nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The sleep and idle give a request, had one been sent, time to show its toast, so a null
        // toast means none went out.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(((Comando) grade.getAdapter().getItem(0)).isBlocked());

        grade.performItemClick(null, 0, 0);
        AlertDialog confirmacao = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("O veículo será bloqueado.", shadowOf(confirmacao).getMessage());
        confirmacao.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // esperarPasso is used because esperar's full idle could run past the short loading state.
        esperarPasso(() -> ((Comando) grade.getAdapter().getItem(0)).isLoading());
        celula = grade.getAdapter().getView(0, null, grade);
        // While loading, the cell turns to this colour and shows its progress view.
        assertEquals(Color.parseColor("#68adde"), ((ColorDrawable) celula.findViewById(R.id.nome).getBackground()).getColor());
        assertEquals(View.VISIBLE, celula.findViewById(R.id.progress).getVisibility());
        esperar(() -> "Comando Bloquear enviado ao veículo ABC1D23".equals(ShadowToast.getTextOfLatestToast()));

        // The second command is blocked once loaded; a click on it must only toast and must open
        // no dialog, checked through the count of shown dialogs.
        esperar(() -> ((Comando) grade.getAdapter().getItem(1)).isBlocked() && !((Comando) grade.getAdapter().getItem(1)).isLoading());
        int dialogos = ShadowAlertDialog.getShownDialogs().size();
        grade.performItemClick(null, 1, 0);
        assertEquals("Comando bloqueado", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogos, ShadowAlertDialog.getShownDialogs().size());

        // The grid keeps polling until the stub takes the command as delivered; each answer
        // reaches the grid's list on the main thread only.
        Object lido = grade.getAdapter().getItem(0);
        // In 5.5 s, longer than one 5 s poll cycle, a poll answer can arrive, but with the looper
        // not run the grid must still hold the same item.
        Thread.sleep(5500);
        assertSame(lido, grade.getAdapter().getItem(0));
        esperar(() -> !((Comando) grade.getAdapter().getItem(0)).isBlocked());

        // With the server out of reach, the sending dialog still closes.
        Field url = WebServiceVelotrack.class.getDeclaredField("mUrl");
        url.setAccessible(true);
        url.set(WebServiceVelotrack.getInstance(RuntimeEnvironment.getApplication()), "http://localhost:1/velotrack/");
        grade.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog enviando = ShadowDialog.getLatestDialog();
        // The sending dialog must close on the failure path too.
        esperar(() -> !enviando.isShowing());
    }

    @Test
    public void sairDosComandosComUmPendenteNaoDerrubaAsTarefas() throws Exception {
        // A copy-on-write list, because failures are added from background threads while the test
        // thread reads.
        final List<Throwable> falhas = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler sees exceptions from any thread without its own handler, which would
        // otherwise pass unnoticed.
        Thread.setDefaultUncaughtExceptionHandler((thread, falha) -> falhas.add(falha));
        try {
            // The stub gives XYZ9K87 one command.
            VeiculoActivity tela = abrirVeiculo("XYZ9K87");
            atual(tela).getView().findViewById(R.id.botao_comandos).performClick();
            final GridView grade = (GridView) atual(tela).getView().findViewById(R.id.grid);
            esperar(() -> grade.getAdapter().getCount() == 1);
            grade.performItemClick(null, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The toast shows the command was sent and polling has begun.
            esperar(() -> ShadowToast.getTextOfLatestToast() != null);

            tela.onBackPressed();
            assertTrue(atual(tela) instanceof VeiculoFragment);
            // A poll under way ends; the fragment's timer, which would poll within 5 s, is stopped.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            Object lido = grade.getAdapter().getItem(0);
            // Six seconds exceed the 5 s timer, so a timer still running would have replaced the
            // item.
            Thread.sleep(6000);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(lido, grade.getAdapter().getItem(0));
            assertEquals(List.of(), falhas);
        } finally {
            // Restored in finally so the collecting handler never outlives this test.
            Thread.setDefaultUncaughtExceptionHandler(anterior);
        }
    }
}
