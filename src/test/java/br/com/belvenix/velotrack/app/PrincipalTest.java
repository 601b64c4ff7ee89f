/*
 * Robolectric tests that log in on the main activity and follow it into the vehicle list, the
 * vehicle screen with its fragment blocks, the route filter and Street View. Each hop reads the
 * Intent that proxima gives, builds the next activity from it, and hands any result back with
 * receiveResult, because Robolectric does not deliver activity results by itself. The static
 * helpers share one rule: the main looper must be idled so that queued fragment transactions,
 * dialogs and list loads have run before anything is asserted.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.activities.StreetViewActivity;
import br.com.belvenix.velotrack.app.activities.VeiculoActivity;
import br.com.belvenix.velotrack.app.activities.VeiculosActivity;
import br.com.belvenix.velotrack.app.fragments.BluetoothMenuFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoComandosFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoFiltroRotasFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoInfoFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoStatusDetalhesFragment;
import br.com.belvenix.velotrack.app.fragments.VeiculoStatusFragment;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The main screen and the screens it joins: vehicle list, vehicle screen, route filter, Street View. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalTest extends Apoio {

    /**
     * Returns the names the list's adapter shows now, in adapter order, so it follows any filter
     * in force and gives an empty list when nothing matches. Each row is inflated fresh with a
     * null convertView, so no recycled view can carry an old text.
     */
    private static List<String> linhas(ListView lista) {
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            linhas.add(((TextView) lista.getAdapter().getView(i, null, lista).findViewById(R.id.lista_veiculos_item_nome)).getText().toString());
        }
        return linhas;
    }

    /**
     * Runs every task queued on the main looper; without it, a fragment commit, a shown dialog or
     * a posted list update would still be waiting when the next assertion runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void principalListaOsVeiculosDoCliente() throws Exception {
        PrincipalActivity alfa = principal("alfa", "alfa123");
        // The order is the adapter's, so reordering the rows breaks this test even when the set is
        // the same.
        assertEquals(List.of("ABC1D23 - Volvo FH 540", "XYZ9K87 - Fiat Strada", "ABD4E56 - Mercedes Sprinter"),
                linhas((ListView) alfa.findViewById(R.id.lista_posicoes)));
    }

    @Test
    public void listaDeVeiculosFiltraEDevolveOEscolhido() throws Exception {
        PrincipalActivity principal = principal("alfa", "alfa123");
        shadowOf(principal).clickMenuItem(R.id.action_veiculos);
        Intent pedido = proxima(principal);
        VeiculosActivity veiculos = Robolectric.buildActivity(VeiculosActivity.class, pedido).setup().get();
        // Lets the list's queued load run before the adapter is read.
        idle();
        ListView lista = (ListView) veiculos.findViewById(R.id.lista_veiculos);

        TextView linha = (TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.lista_veiculos_item_nome);
        assertEquals(Color.parseColor("#1565C0"), linha.getCurrentTextColor());
        assertEquals("Parque Ibirapuera, São Paulo",
                ((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.lista_veiculos_item_address)).getText().toString());

        // The search text and the radio category combine: "ab" with casa keeps ABC1D23 and ABD4E56
        // but not XYZ9K87; switching to fora with the same text leaves nothing.
        veiculos.searchView.setQuery("ab", false);
        veiculos.mRadioGroup.check(R.id.activity_veiculos_radio_casa);
        assertEquals(List.of("ABC1D23 - Volvo FH 540", "ABD4E56 - Mercedes Sprinter"), linhas(lista));
        veiculos.mRadioGroup.check(R.id.activity_veiculos_radio_fora);
        assertEquals(List.of(), linhas(lista));
        // The mixed case "xYz" still matches XYZ9K87, so the search ignores case.
        veiculos.searchView.setQuery("xYz", false);
        assertEquals(List.of("XYZ9K87 - Fiat Strada"), linhas(lista));
        veiculos.searchView.setQuery("", false);
        veiculos.mRadioGroup.check(R.id.activity_veiculos_radio_todos);
        assertEquals(3, lista.getAdapter().getCount());

        // With every filter cleared, position 2 is the third row; the title checked below shows
        // that this row is ABD4E56.
        shadowOf(lista).performItemClick(2);
        assertTrue(veiculos.isFinishing());
        // The vehicle list answers with the result code 100, not RESULT_OK; the main activity is
        // fed that same code on the next line.
        assertEquals(100, shadowOf(veiculos).getResultCode());
        shadowOf(principal).receiveResult(pedido, 100, shadowOf(veiculos).getResultIntent());
        Intent tela = proxima(principal);
        assertEquals(VeiculoActivity.class.getName(), tela.getComponent().getClassName());
        VeiculoActivity veiculo = Robolectric.buildActivity(VeiculoActivity.class, tela).setup().get();
        assertEquals("ABD4E56", veiculo.getSupportActionBar().getTitle());
    }

    @Test
    public void listaDeVeiculosRecriadaMantemACategoria() throws Exception {
        PrincipalActivity principal = principal("alfa", "alfa123");
        shadowOf(principal).clickMenuItem(R.id.action_veiculos);
        ActivityController<VeiculosActivity> controle = Robolectric.buildActivity(VeiculosActivity.class, proxima(principal)).setup();
        controle.get().mRadioGroup.check(R.id.activity_veiculos_radio_casa);
        // recreate destroys the activity and builds a new one from its saved state, so the casa
        // category must survive that round trip.
        VeiculosActivity veiculos = controle.recreate().get();
        // The recreated activity reloads its list asynchronously, so the looper runs before the
        // rows are read.
        idle();
        assertEquals(List.of("ABC1D23 - Volvo FH 540", "ABD4E56 - Mercedes Sprinter"), linhas((ListView) veiculos.findViewById(R.id.lista_veiculos)));
    }

    private static Fragment atual(VeiculoActivity tela) {
        // Idling first commits any pending fragment transaction, so the lookup sees the fragment
        // that the last click or back press put in the container.
        idle();
        return tela.getSupportFragmentManager().findFragmentById(R.id.espaco_fragments_veiculo);
    }

    @Test
    public void telaDoVeiculoNavegaEntreOsBlocos() throws Exception {
        VeiculoActivity tela = abrirVeiculo("ABC1D23");
        idle();
        assertEquals("ABC1D23", tela.getSupportActionBar().getTitle());
        // On the root block the menu item reads Fechar; inside any sub-block it reads Voltar,
        // which the loop below checks.
        assertEquals("Fechar", tituloDoMenu(tela.getWindow().getDecorView()));
        Object barra = tela.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        // The action bar's colour is read through the private mBackground field of the container.
        // A ClassCastException follows if that background is any drawable other than a
        // ColorDrawable.
        Field fundo = barra.getClass().getDeclaredField("mBackground");
        fundo.setAccessible(true);
        int cor = ((ColorDrawable) fundo.get(barra)).getColor();
        assertEquals(Color.parseColor("#2E7D32"), cor);

        int[] blocos = {R.id.botao_info, R.id.botao_comandos, R.id.botao_filtro_rota, R.id.btn_bt, R.id.botao_status};
        Class<?>[] telas = {VeiculoInfoFragment.class, VeiculoComandosFragment.class, VeiculoFiltroRotasFragment.class,
                BluetoothMenuFragment.class, VeiculoStatusFragment.class};
        for (int i = 0; i < blocos.length; i++) {
            atual(tela).getView().findViewById(blocos[i]).performClick();
            assertEquals(telas[i], atual(tela).getClass());
            assertEquals("Voltar", tituloDoMenu(tela.getWindow().getDecorView()));
            // The last block, status, is left open so that the details step below starts from it.
            if (i < blocos.length - 1) {
                tela.onBackPressed();
                assertEquals(VeiculoFragment.class, atual(tela).getClass());
            }
        }

        // The details fragment opens from inside the status block, so it takes two back presses to
        // reach the root. A third back press finishes the activity.
        atual(tela).getView().findViewById(R.id.botao_digital).performClick();
        assertEquals(VeiculoStatusDetalhesFragment.class, atual(tela).getClass());
        tela.onBackPressed();
        assertEquals(VeiculoStatusFragment.class, atual(tela).getClass());
        tela.onBackPressed();
        assertEquals(VeiculoFragment.class, atual(tela).getClass());
        assertEquals("Fechar", tituloDoMenu(tela.getWindow().getDecorView()));
        tela.onBackPressed();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void telaDoVeiculoRecriadaSegueNavegando() throws Exception {
        ActivityController<VeiculoActivity> controle = controleDoVeiculo("ABC1D23");
        // Opens the info block so that the recreate below has a fragment and a back stack to
        // restore.
        atual(controle.get()).getView().findViewById(R.id.botao_info).performClick();
        idle();
        VeiculoActivity tela = controle.recreate().get();
        assertEquals("ABC1D23", tela.getSupportActionBar().getTitle());
        // After recreation the info fragment must still be on top, and one back press must still
        // pop it to the root.
        assertEquals(VeiculoInfoFragment.class, atual(tela).getClass());
        tela.onBackPressed();
        assertEquals(VeiculoFragment.class, atual(tela).getClass());
        atual(tela).getView().findViewById(R.id.botao_comandos).performClick();
        final GridView grade = (GridView) atual(tela).getView().findViewById(R.id.grid);
        // The command grid fills asynchronously, so the test polls until it holds two items rather
        // than asserting at once.
        esperar(() -> grade.getAdapter().getCount() == 2);
    }

    /** Picks a date, then (when hora is given) a time, in the filter's dialogs. */
    private static void escolher(VeiculoFiltroRotasFragment filtro, int grade, int dia, int[] hora) {
        // The click opens the date dialog. Confirming it opens the time dialog, which is why the
        // latest dialog is fetched again after each idle.
        filtro.getView().findViewById(grade).performClick();
        idle();
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in Calendar, so 11 is December: day 14 appears as 14/12/2026.
        data.updateDate(2026, 11, dia);
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog tempo = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A null hora cancels the time dialog, so the date is picked but no time is set; the first
        // filter attempt in the test below depends on this.
        if (hora == null) {
            tempo.cancel();
        } else {
            tempo.updateTime(hora[0], hora[1]);
            tempo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    @Test
    public void filtroDeRotasListaAsPosicoesDoPeriodo() throws Exception {
        PrincipalActivity principal = principal("alfa", "alfa123");
        shadowOf(principal).clickMenuItem(R.id.action_veiculos);
        shadowOf(principal).receiveResult(proxima(principal), 100, new Intent().putExtra("vehicle_code", "ABC1D23"));
        Intent pedido = proxima(principal);
        VeiculoActivity tela = Robolectric.buildActivity(VeiculoActivity.class, pedido).setup().get();
        atual(tela).getView().findViewById(R.id.botao_filtro_rota).performClick();
        VeiculoFiltroRotasFragment filtro = (VeiculoFiltroRotasFragment) atual(tela);

        // Only the start date is set and its time is cancelled, so filtering must be refused with
        // a toast while the activity stays open.
        escolher(filtro, R.id.fragment_filtro_rotas_grid_data_inicio, 14, null);
        filtro.getView().findViewById(R.id.fragment_filtro_rotas_botao_filtrar).performClick();
        assertEquals("É necessário selecionar a data e hora inicial.", ShadowToast.getTextOfLatestToast());
        assertTrue(!tela.isFinishing());

        escolher(filtro, R.id.fragment_filtro_rotas_grid_data_inicio, 14, new int[]{7, 45});
        escolher(filtro, R.id.fragment_filtro_rotas_grid_data_fim, 14, new int[]{10, 0});
        // The start field shows date and time as dd/MM/yyyy HH:mm, built from day 14, month 11 and
        // 7:45.
        assertEquals("14/12/2026 07:45", texto(tela, R.id.fragment_filtro_rotas_data_inicio));
        filtro.getView().findViewById(R.id.fragment_filtro_rotas_botao_filtrar).performClick();
        // A complete start and end lets the filter finish the vehicle screen with RESULT_OK, and
        // that result carries the period back to the main activity.
        assertTrue(tela.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());

        shadowOf(principal).receiveResult(pedido, Activity.RESULT_OK, shadowOf(tela).getResultIntent());
        final ListView lista = (ListView) principal.findViewById(R.id.lista_posicoes);
        // The positions load asynchronously after the result arrives, so the test waits for the
        // two rows that fall within 07:45 to 10:00.
        esperar(() -> lista.getAdapter().getCount() == 2);
        // In route rows the address is preceded by the position's date and time, for example
        // 08:00, which lies inside the chosen window.
        assertEquals("14/12/2026 08:00 - Av. Paulista, 1000, São Paulo",
                ((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.lista_veiculos_item_address)).getText().toString());
    }

    @Test
    public void linhaAbreStreetViewNaPosicao() throws Exception {
        PrincipalActivity principal = principal("alfa", "alfa123");
        // Position 1 is the second row, XYZ9K87. Its click starts Street View with the extra
        // coordenadas in the form code,latitude,longitude.
        shadowOf((ListView) principal.findViewById(R.id.lista_posicoes)).performItemClick(1);
        Intent pedido = proxima(principal);
        assertEquals("XYZ9K87,-22.9068,-43.1729", pedido.getStringExtra("coordenadas"));

        StreetViewActivity streetView = Robolectric.buildActivity(StreetViewActivity.class, pedido).setup().get();
        final List<LatLng> posicoes = new ArrayList<>();
        // A dynamic proxy stands in for the panorama delegate: it records each setPosition
        // argument and answers null to every call. Only calls that return an object or void can
        // therefore go through it.
        IStreetViewPanoramaDelegate delegado = (IStreetViewPanoramaDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IStreetViewPanoramaDelegate.class}, (proxy, metodo, args) -> {
                    if (metodo.getName().equals("setPosition")) {
                        posicoes.add((LatLng) args[0]);
                    }
                    return null;
                });
        streetView.onStreetViewPanoramaReady(new StreetViewPanorama(delegado));
        // Exactly one setPosition is expected, with the latitude and longitude taken from the
        // coordenadas extra.
        assertEquals(List.of(new LatLng(-22.9068, -43.1729)), posicoes);
    }
}
