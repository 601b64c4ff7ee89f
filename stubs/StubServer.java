/*
 * Stand-in for the Velotrack server, which can't be had here. A small HTTP server on this machine
 * answers WebServiceVelotrack's calls (form POSTs to /velotrack/<action>, JSON answers) from the
 * seed data in stubs/seed.json and from each request: logins, their customer's vehicles, recorded
 * positions, sensor readings and commands. Nothing is canned: every answer is worked out here.
 * Alone: mvn -q test-compile exec:java (from the project's folder). The tests start it themselves.
 */
package velotrack.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {

    /** The port of url_webservice. */
    public static final int PORTA = 8089;

    /** A sent command is taken as delivered by the first poll at least this long after it was sent. */
    public static final long ENTREGA_MS = 3000;

    private static HttpServer server;

    private final JSONObject seed;
    /** descUidRetorno given at login -> the user. */
    private final Map<String, JSONObject> sessoes = new HashMap<>();
    /** idDevice -> when its pending command was sent. */
    private final Map<Integer, Long> pendentes = new HashMap<>();

    private StubServer(String seedPath) throws IOException, JSONException {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized void start() throws IOException, JSONException {
        if (server != null) {
            return;
        }
        StubServer stub = new StubServer("stubs/seed.json");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORTA), 0);
        server.createContext("/velotrack/", ex -> stub.handle(ex));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Velotrack stub server on http://localhost:" + PORTA + "/velotrack/");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : corpo.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) {
                p.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String acao = ex.getRequestURI().getPath().substring("/velotrack/".length());
        byte[] resposta;
        try {
            resposta = responder(acao, p).toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException | JSONException | ParseException e) {
            resposta = ("{\"ok\":false,\"msg\":\"Requisição inválida\"}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, resposta.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resposta);
        }
    }

    private synchronized JSONObject responder(String acao, Map<String, String> p) throws JSONException, ParseException {
        if (acao.equals("login")) {
            return login(p.get("usuario"), p.get("senha"));
        }
        JSONObject usuario = sessoes.get(p.get("descUidRetorno"));
        int customerId = Integer.parseInt(p.get("customerId"));
        if (usuario == null || usuario.getInt("customerId") != customerId) {
            return erro("Sessão inválida");
        }
        if (acao.equals("veiculos")) {
            JSONArray itens = new JSONArray();
            for (JSONObject d : dispositivos(customerId)) {
                JSONArray posicoes = d.getJSONArray("positions");
                itens.put(veiculo(d, posicoes.getJSONObject(posicoes.length() - 1), false));
            }
            return ok().put("itens", itens);
        }
        JSONObject d = null;
        for (JSONObject candidato : dispositivos(customerId)) {
            if (String.valueOf(candidato.getInt("idDevice")).equals(p.get("idDevice"))) {
                d = candidato;
            }
        }
        if (d == null) {
            return erro("Veículo não encontrado");
        }
        switch (acao) {
            case "posicoes":
                return ok().put("itens", posicoes(d, p.get("startDate"), p.get("endDate")));
            case "info":
                return ok().put("info", info(d));
            case "smc": case "smpt": case "digital": case "analog": case "battery": case "temperature":
                if (!String.valueOf(d.getLong("idTransaction")).equals(p.get("idTransaction"))) {
                    return erro("Transação não encontrada");
                }
                return ok().put("itens", d.getJSONArray(acao));
            case "comandos":
                return ok().put("itens", comandos(d));
            case "executarComando":
                if (usuario.getInt("id") != Integer.parseInt(p.get("userId"))) {
                    return erro("Sessão inválida");
                }
                return executar(d, p.get("commandText"), Integer.parseInt(p.get("idModelCommand")));
            default:
                return erro("Ação desconhecida");
        }
    }

    private JSONObject login(String login, String senha) throws JSONException {
        JSONArray usuarios = seed.getJSONArray("users");
        for (int i = 0; i < usuarios.length(); i++) {
            JSONObject u = usuarios.getJSONObject(i);
            if (u.getString("login").equals(login) && u.getString("password").equals(senha)) {
                String uid = UUID.randomUUID().toString();
                sessoes.put(uid, u);
                return ok().put("id", u.getInt("id")).put("descUidRetorno", uid)
                        .put("customerId", u.getInt("customerId")).put("customerColor", cliente(u.getInt("customerId")).getString("color"));
            }
        }
        return erro("Usuário ou senha inválidos");
    }

    private JSONObject cliente(int id) throws JSONException {
        JSONArray clientes = seed.getJSONArray("customers");
        for (int i = 0; i < clientes.length(); i++) {
            if (clientes.getJSONObject(i).getInt("id") == id) {
                return clientes.getJSONObject(i);
            }
        }
        throw new JSONException("Cliente " + id + " não existe");
    }

    private List<JSONObject> dispositivos(int customerId) throws JSONException {
        List<JSONObject> lista = new ArrayList<>();
        JSONArray todos = seed.getJSONArray("devices");
        for (int i = 0; i < todos.length(); i++) {
            if (todos.getJSONObject(i).getInt("customerId") == customerId) {
                lista.add(todos.getJSONObject(i));
            }
        }
        return lista;
    }

    /** The vehicle as recorded at one position; a route's rows tell their moment in the location. */
    private JSONObject veiculo(JSONObject d, JSONObject posicao, boolean rota) throws JSONException {
        JSONObject v = new JSONObject();
        for (String campo : new String[]{"idDevice", "vehicleCode", "description", "color", "fenceFromUser",
                "interestPointFromUser", "idTransaction", "bluetoothMac", "bluetoothPassword"}) {
            v.put(campo, d.get(campo));
        }
        String endereco = posicao.getString("address");
        return v.put("location", rota ? posicao.getString("date") + " - " + endereco : endereco)
                .put("latitude", posicao.getDouble("latitude")).put("longitude", posicao.getDouble("longitude"));
    }

    private JSONArray posicoes(JSONObject d, String inicio, String fim) throws JSONException, ParseException {
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        long de = formato.parse(inicio).getTime();
        long ate = formato.parse(fim).getTime();
        JSONArray itens = new JSONArray();
        JSONArray posicoes = d.getJSONArray("positions");
        for (int i = 0; i < posicoes.length(); i++) {
            long quando = formato.parse(posicoes.getJSONObject(i).getString("date")).getTime();
            if (quando >= de && quando <= ate) {
                itens.put(veiculo(d, posicoes.getJSONObject(i), true));
            }
        }
        return itens;
    }

    /** The vehicle's latest recorded position, as the info screen shows it. */
    private JSONObject info(JSONObject d) throws JSONException {
        JSONArray posicoes = d.getJSONArray("positions");
        JSONObject ultima = posicoes.getJSONObject(posicoes.length() - 1);
        String[] dataHora = ultima.getString("date").split(" ");
        return new JSONObject()
                .put("commandDate", dataHora[0])
                .put("hour", dataHora[1])
                .put("driver", ultima.getString("driver"))
                .put("connected", ultima.getBoolean("ignition") ? "Ligado" : "Desligado")
                .put("speed", ultima.getInt("speed") + " km/h")
                .put("recordType", ultima.getString("recordType"))
                .put("odometer", ultima.getLong("odometer") + " km")
                .put("address", ultima.getString("address"));
    }

    /** The vehicle's commands, all blocked while a sent one waits for delivery. */
    private JSONArray comandos(JSONObject d) throws JSONException {
        Long enviado = pendentes.get(d.getInt("idDevice"));
        if (enviado != null && System.currentTimeMillis() - enviado >= ENTREGA_MS) {
            pendentes.remove(d.getInt("idDevice"));
            System.out.println("Comando entregue ao " + d.getString("vehicleCode"));
        }
        JSONArray itens = new JSONArray();
        JSONArray comandos = d.getJSONArray("commands");
        for (int i = 0; i < comandos.length(); i++) {
            itens.put(new JSONObject(comandos.getJSONObject(i).toString())
                    .put("blocked", pendentes.containsKey(d.getInt("idDevice"))));
        }
        return itens;
    }

    private JSONObject executar(JSONObject d, String commandText, int idModelCommand) throws JSONException {
        if (pendentes.containsKey(d.getInt("idDevice"))) {
            return erro("Aguarde a entrega do comando anterior");
        }
        JSONArray comandos = d.getJSONArray("commands");
        for (int i = 0; i < comandos.length(); i++) {
            JSONObject c = comandos.getJSONObject(i);
            if (c.getInt("idModelCommand") == idModelCommand && c.getString("commandText").equals(commandText)) {
                pendentes.put(d.getInt("idDevice"), System.currentTimeMillis());
                System.out.println("Comando " + commandText + " enviado ao " + d.getString("vehicleCode"));
                return ok().put("msg", "Comando " + c.getString("description") + " enviado ao veículo " + d.getString("vehicleCode"));
            }
        }
        return erro("Comando não encontrado");
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("ok", true);
    }

    private static JSONObject erro(String msg) throws JSONException {
        return new JSONObject().put("ok", false).put("msg", msg);
    }
}
