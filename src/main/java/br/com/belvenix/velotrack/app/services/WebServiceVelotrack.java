package br.com.belvenix.velotrack.app.services;

import android.content.Context;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Comando;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.bean.medidores.Battery;
import br.com.belvenix.velotrack.app.bean.medidores.DigitalAnalog;
import br.com.belvenix.velotrack.app.bean.medidores.Smc;
import br.com.belvenix.velotrack.app.bean.medidores.Smpt;
import br.com.belvenix.velotrack.app.bean.medidores.Temperature;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Velotrack server: each call is a form POST to url_webservice + the action's name,
 * answered with a JSON object whose "ok" tells whether the server accepted it. Calls block, so they
 * run off the main thread.
 */
public class WebServiceVelotrack {

    private static WebServiceVelotrack instance;

    private final Context mContext;
    private final String mUrl;

    private WebServiceVelotrack(Context context) {
        mContext = context.getApplicationContext();
        mUrl = mContext.getString(R.string.url_webservice);
    }

    public static synchronized WebServiceVelotrack getInstance(Context context) {
        // A new application context (a new run of the app) gets a new instance; a caller with no
        // context gets the running one.
        if (instance == null || context != null && instance.mContext != context.getApplicationContext()) {
            instance = new WebServiceVelotrack(context);
        }
        return instance;
    }

    /**
     * True when the server accepts the user and password; the user it returns is then kept by
     * VelotrackSession. A server that can't be reached or answers badly throws instead.
     */
    public boolean login(String usuario, String senha) throws Exception {
        JSONObject r = post("login", "usuario", usuario, "senha", senha);
        if (!r.optBoolean("ok")) {
            return false;
        }
        VelotrackSession.getInstance(mContext).salvar(new Usuario(r.getInt("id"),
                r.getString("descUidRetorno"), r.getInt("customerId"), r.optString("customerColor")));
        return true;
    }

    /** The customer's vehicles at their current positions; empty on failure. */
    public List<Veiculo> obterVeiculos(String descUidRetorno, int customerId) {
        return lista("veiculos", Veiculo.class, "descUidRetorno", descUidRetorno, "customerId", customerId);
    }

    /** The positions that the server recorded for the vehicle between the two "dd/MM/yyyy HH:mm" dates. */
    public List<Veiculo> obterPosicoes(String descUidRetorno, int customerId, int idDevice, String startDate, String endDate) {
        return lista("posicoes", Veiculo.class, "descUidRetorno", descUidRetorno, "customerId", customerId,
                "idDevice", idDevice, "startDate", startDate, "endDate", endDate);
    }

    /** Fills the vehicle's text fields with its latest data. */
    public boolean info(String descUidRetorno, int customerId, int idDevice, Veiculo veiculo) {
        try {
            JSONObject r = post("info", "descUidRetorno", descUidRetorno, "customerId", customerId, "idDevice", idDevice);
            if (r.optBoolean("ok")) {
                veiculo.setInfo(r.getJSONObject("info"));
            }
            return r.optBoolean("ok");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean smc(String descUidRetorno, int customerId, int idDevice, long idTransaction, Veiculo veiculo) {
        List<Smc> itens = sensores("smc", Smc.class, descUidRetorno, customerId, idDevice, idTransaction);
        if (itens != null) veiculo.setSmc(itens);
        return itens != null;
    }

    public boolean smpt(String descUidRetorno, int customerId, int idDevice, long idTransaction, Veiculo veiculo) {
        List<Smpt> itens = sensores("smpt", Smpt.class, descUidRetorno, customerId, idDevice, idTransaction);
        if (itens != null) veiculo.setSmpt(itens);
        return itens != null;
    }

    public boolean digital(String descUidRetorno, int customerId, int idDevice, long idTransaction, Veiculo veiculo) {
        List<DigitalAnalog> itens = sensores("digital", DigitalAnalog.class, descUidRetorno, customerId, idDevice, idTransaction);
        if (itens != null) veiculo.setDigital(itens);
        return itens != null;
    }

    public boolean analog(String descUidRetorno, int customerId, int idDevice, long idTransaction, Veiculo veiculo) {
        List<DigitalAnalog> itens = sensores("analog", DigitalAnalog.class, descUidRetorno, customerId, idDevice, idTransaction);
        if (itens != null) veiculo.setAnalog(itens);
        return itens != null;
    }

    public boolean battery(String descUidRetorno, int customerId, int idDevice, long idTransaction, Veiculo veiculo) {
        List<Battery> itens = sensores("battery", Battery.class, descUidRetorno, customerId, idDevice, idTransaction);
        if (itens != null) veiculo.setBattery(itens);
        return itens != null;
    }

    public boolean temperature(String descUidRetorno, int customerId, int idDevice, long idTransaction, Veiculo veiculo) {
        List<Temperature> itens = sensores("temperature", Temperature.class, descUidRetorno, customerId, idDevice, idTransaction);
        if (itens != null) veiculo.setTemperature(itens);
        return itens != null;
    }

    /** The vehicle's commands; empty on failure. */
    public List<Comando> obterComandos(String descUidRetorno, int customerId, int idDevice) {
        return lista("comandos", Comando.class, "descUidRetorno", descUidRetorno, "customerId", customerId, "idDevice", idDevice);
    }

    /** The server's answer, whose "msg" tells the user what became of the command; null on failure. */
    public JSONObject executarComando(int userId, String descUidRetorno, int customerId, int idDevice, String commandText, int idModelCommand) {
        try {
            return post("executarComando", "userId", userId, "descUidRetorno", descUidRetorno, "customerId", customerId,
                    "idDevice", idDevice, "commandText", commandText, "idModelCommand", idModelCommand);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** One category of sensor readings, or null when the server refuses it. */
    private <T> List<T> sensores(String acao, Class<T> tipo, String descUidRetorno, int customerId, int idDevice, long idTransaction) {
        return consultar(acao, tipo, "descUidRetorno", descUidRetorno, "customerId", customerId, "idDevice", idDevice,
                "idTransaction", idTransaction);
    }

    /** The answer's "itens", empty when the server refuses the call. */
    private <T> List<T> lista(String acao, Class<T> tipo, Object... campos) {
        List<T> itens = consultar(acao, tipo, campos);
        return itens != null ? itens : new ArrayList<T>();
    }

    /** The answer's "itens", or null when the server refuses the call or cannot be reached. */
    private <T> List<T> consultar(String acao, Class<T> tipo, Object... campos) {
        try {
            JSONObject r = post(acao, campos);
            return r.optBoolean("ok") ? itens(r.getJSONArray("itens"), tipo) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private <T> List<T> itens(JSONArray a, Class<T> tipo) throws Exception {
        List<T> itens = new ArrayList<T>();
        for (int i = 0; i < a.length(); i++) {
            itens.add(tipo.getConstructor(JSONObject.class).newInstance(a.getJSONObject(i)));
        }
        return itens;
    }

    /** campos holds name, value, name, value... */
    private JSONObject post(String acao, Object... campos) throws Exception {
        StringBuilder corpo = new StringBuilder();
        for (int i = 0; i < campos.length; i += 2) {
            corpo.append(i == 0 ? "" : "&").append(campos[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(campos[i + 1]), "UTF-8"));
        }
        HttpURLConnection conexao = (HttpURLConnection) new URL(mUrl + acao).openConnection();
        conexao.setConnectTimeout(15000);
        conexao.setReadTimeout(30000);
        conexao.setDoOutput(true);
        conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conexao.getOutputStream();
        out.write(corpo.toString().getBytes("UTF-8"));
        out.close();

        InputStream in = conexao.getInputStream();
        ByteArrayOutputStream resposta = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            resposta.write(buffer, 0, n);
        }
        in.close();
        conexao.disconnect();
        return new JSONObject(resposta.toString("UTF-8"));
    }
}
