/*
 * STAND-IN for the taxi dispatch server (not the real one), for runs and tests of the uTaxi driver
 * app. It answers the app's form POSTs to /uctaxi/api/*.php, serves the sync files under
 * /uctaxi/api/sounds/ and /uctaxi/api/routes/serbia-latest/, the ads under /uctaxi/reklame/, a
 * Nominatim-style GET /search, and an operator side under /operator/ that pushes to the app's
 * port 5001 (127.0.0.1 unless set otherwise). Its data set is stubs/server/data.json (drivers,
 * vehicles, zones, streets, ads); everything else (logged-in cars, zone queues, rides, bids,
 * warnings, pauses, events) is in-memory state, and every answer is computed from it.
 * Run: java -cp <test classpath> stubs.server.DispatchServer [port, default 8080]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer {
    static final String API = "/uctaxi/api/";
    static final String NULE = "00000000000000000000000000000000";
    static final String[] KRITERIJUMI = {"", "Redosled u zoni", "Slobodno vozilo", "Licitacija", "Direktna",
            "Ziva voznja", "Selektivna", "Zona zavrsavanja izvan zone", "Zona zavrsavanja u zoni"};

    /** A logged-in car. */
    static class Auto {
        int vozilo, vozac, status = 20, zona = -1, zonaZavrsavanja = -1;
        boolean pauza, ler;
        double lat, lng;
        long verVoznje, verUpozorenja;
    }

    private final JSONObject data;
    private final JSONArray vozaci, vozila, stajalista, ulice;
    private final Set<String> zvukovi = new HashSet<>();
    private final Map<Integer, Auto> auta = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> redovi = new HashMap<>();
    private final Map<Long, JSONObject> voznje = new LinkedHashMap<>();
    private final Map<Long, Map<Integer, Integer>> ponude = new HashMap<>();
    private final Map<Long, JSONObject> upozorenja = new LinkedHashMap<>();
    private final Map<Integer, long[]> kazne = new HashMap<>();
    private final List<JSONObject> dogadjaji = new ArrayList<>();
    private long verzija = 0, poslednjaVoznja = 1000, poslednjeUpozorenje = 0;

    private final File graf;
    private final String pushHost;
    private final int pushPort;
    private HttpServer http;
    private final ScheduledExecutorService tajmer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "dispatch-tajmer");
        t.setDaemon(true);
        return t;
    });

    private DispatchServer(File dir, String pushHost, int pushPort) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        vozaci = data.getJSONArray("vozaci");
        vozila = data.getJSONArray("vozila");
        stajalista = data.getJSONArray("stajalista");
        ulice = data.getJSONArray("ulice");
        for (int i = 0; i < stajalista.length(); i++) {
            JSONObject s = stajalista.getJSONObject(i);
            JSONArray r = s.getJSONArray("rejon");
            double lat = 0, lng = 0;
            for (int k = 0; k < r.length(); k++) {
                lat += r.getJSONArray(k).getDouble(0) / r.length();
                lng += r.getJSONArray(k).getDouble(1) / r.length();
            }
            s.put("lat", Math.round(lat * 1e6) / 1e6).put("lng", Math.round(lng * 1e6) / 1e6);
            redovi.put(s.getInt("broj"), new ArrayList<>());
        }
        for (int i = 0; i < ulice.length(); i++)
            zvukovi.add(ulice.getJSONObject(i).optString("file_name"));
        for (int i = 1; i <= 301; i++)
            zvukovi.add("br_" + i + ".mp3");
        for (char c = 'a'; c <= 'h'; c++)
            zvukovi.add("br_" + c + ".mp3");
        graf = DispatchFiles.napraviGraf(new File(dir, "grad.osm"));
        this.pushHost = pushHost;
        this.pushPort = pushPort;
    }

    // ------------------------------------------------------------------ start / stop

    /** Starts on the port (0 = any free port) with stubs/server (from the working dir) as data folder. */
    public static DispatchServer start(int port) throws IOException, JSONException {
        return start(port, new File(System.getProperty("dispatch.dir", "stubs/server")), 5001);
    }

    public static DispatchServer start(int port, File dir, int pushPort) throws IOException, JSONException {
        DispatchServer s = new DispatchServer(dir, "127.0.0.1", pushPort);
        s.http = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 50);
        s.http.createContext("/", s::obradi);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dispatch-http");
            t.setDaemon(true);
            return t;
        }));
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        tajmer.shutdownNow();
        DispatchFiles.obrisi(graf);
    }

    /** Base URL for the app's pref_url, e.g. http://127.0.0.1:8080 */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        DispatchServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Dispatch server stand-in on " + s.url() + ", pushes to 127.0.0.1:5001");
        System.out.println("Operator: /operator/ride?vozilo=5&ulica=1&broj=10  /operator/auction?ulica=2&sekundi=20"
                + "  /operator/close?id=  /operator/cancel?id=  /operator/message?text=  /operator/warning?tip=9&lat=&lng="
                + "  /operator/penalty?vozilo=5&minuta=10  /operator/state");
    }

    // ------------------------------------------------------------------ HTTP

    private void obradi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> p = parametri(ex.getRequestURI().getRawQuery());
            p.putAll(parametri(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null)
                host = "127.0.0.1:" + http.getAddress().getPort();
            if (path.startsWith(API + "sounds/")) {
                String ime = path.substring(API.length() + 7);
                if (zvukovi.contains(ime))
                    posalji(ex, 200, DispatchFiles.ton(300 + Math.abs(ime.hashCode()) % 900, 300), "audio/wav");
                else
                    posalji(ex, 404, "nema".getBytes(), "text/plain");
            } else if (path.startsWith(API + "routes/serbia-latest")) {
                String ime = path.substring(API.length() + 20).replace("/", "");
                File f = new File(graf, ime);
                if (ime.isEmpty())
                    posalji(ex, 200, String.join("\n", graf.list()).getBytes(), "text/plain");
                else if (f.isFile())
                    posalji(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
                else
                    posalji(ex, 404, "nema".getBytes(), "text/plain");
            } else if (path.startsWith("/uctaxi/reklame/")) {
                JSONObject r = nadji(data.getJSONArray("reklame"), "url", path);
                if (r == null)
                    posalji(ex, 404, "nema".getBytes(), "text/plain");
                else if (path.endsWith(".html"))
                    posalji(ex, 200, DispatchFiles.stranica(r.getString("opis"), data.getString("grad")).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                else
                    posalji(ex, 200, DispatchFiles.ton(440, 3000), "audio/wav");
            } else if (path.equals("/search")) {
                posalji(ex, 200, trazi(p.getOrDefault("q", ""), broj(p.get("limit"), 10)).toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            } else if (path.startsWith("/operator/")) {
                posalji(ex, 200, operator(path.substring(10), p).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
            } else if (path.startsWith(API) && path.endsWith(".php")) {
                String odgovor = api(path.substring(API.length(), path.length() - 4), p, host);
                posalji(ex, 200, odgovor.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            } else {
                posalji(ex, 404, "nema".getBytes(), "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            posalji(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static void posalji(HttpExchange ex, int kod, byte[] telo, String tip) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tip);
        ex.sendResponseHeaders(kod, telo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(telo);
        }
    }

    private static Map<String, String> parametri(String s) {
        Map<String, String> p = new HashMap<>();
        if (s != null && !s.isEmpty())
            for (String par : s.split("&")) {
                int i = par.indexOf('=');
                if (i > 0)
                    p.put(URLDecoder.decode(par.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        return p;
    }

    // ------------------------------------------------------------------ app API

    synchronized String api(String ime, Map<String, String> p, String host) throws JSONException {
        Auto a = auta.get(broj(p.get("id_vozila")));
        JSONObject v = voznje.get((long) broj(p.get("id_voznje")));
        switch (ime) {
            case "log_in":
                return prijava(p);
            case "get_vozaci":
                return izdvoj(vozaci, "id", "ime", "prezime", "udruzenje").toString();
            case "get_vozila":
                return vozila.toString();
            case "get_rejoni":
                return rejoni().toString();
            case "get_stajalista":
                return izdvoj(stajalista, "id", "broj", "ime", "lat", "lng", "udaljeno").toString();
            case "get_vozac_vozilo":
                return data.getJSONArray("vozac_vozilo").toString();
            case "get_sync_verzija":
                return String.valueOf(data.getInt("sync_verzija"));
            case "get_ulice2": {
                JSONArray r = new JSONArray();
                for (int i = 0; i < ulice.length(); i++)
                    if (ulice.getJSONObject(i).getLong("verzija") > broj(p.get("verzija"), 0))
                        r.put(ulice.getJSONObject(i));
                return r.toString();
            }
            case "get_reklame": {
                JSONArray r = new JSONArray(data.getJSONArray("reklame").toString());
                for (int i = 0; i < r.length(); i++)
                    r.getJSONObject(i).put("url", "http://" + host + r.getJSONObject(i).getString("url"));
                return r.toString();
            }
            case "add_event":
                return p.containsKey("x") || !p.containsKey("tip") ? ping(p) : dogadjaj(p, a);
            case "zona_change":
                return zonaChange(p, a);
            case "stajaliste_prijava": {
                int broj = broj(p.get("broj_stajalista"));
                if (a == null || !redovi.containsKey(broj) || a.status >= 40)
                    return o("err", "Prijava na zonu " + broj + " nije moguca").toString();
                uRed(a, broj, "1".equals(p.get("ler")));
                return String.valueOf(rbr(a));
            }
            case "stajaliste_odjava":
                if (a != null) {
                    izRed(a);
                    a.status = 20;
                }
                return "0";
            case "get_status_sta":
                return statusStajalista().toString();
            case "get_stajaliste_info": {
                JSONArray r = new JSONArray();
                List<Integer> red = redovi.getOrDefault(broj(p.get("broj_stajalista")), new ArrayList<>());
                for (int i = 0; i < red.size(); i++) {
                    Auto x = auta.get(red.get(i));
                    JSONObject vz = nadji(vozila, "id", x.vozilo);
                    r.put(o("rbr", i + 1, "interni_broj", vz.getInt("interni_broj"), "info", vz.getString("registracija"),
                            "status_vozila", x.status, "pauza", x.pauza ? 1 : 0, "ler", x.ler ? 1 : 0));
                }
                return r.toString();
            }
            case "get_status_vozila":
                return statusVozila(a).toString();
            case "prihvati_voznju":
                return prihvatanje(v, a, broj(p.get("licitirano_vreme")));
            case "prihvati_voznju_preko_pinga":
                return v != null && a != null && v.getInt("status_voznje") == 2 && v.optInt("id_vozila", -1) == a.vozilo
                        && v.getInt("potvrda") != 2 ? String.valueOf(v.getLong("id")) : "0";
            case "prihvati_licitaciju":
                if (v == null || a == null || v.getInt("status_voznje") != 6 || broj(p.get("licitirano_vreme")) <= 0)
                    return o("err", "Licitacija je zatvorena").toString();
                ponude.computeIfAbsent(v.getLong("id"), k -> new LinkedHashMap<>()).put(a.vozilo, broj(p.get("licitirano_vreme")));
                return "0";
            case "change_status_voznje":
                return statusVoznje(v, a, p);
            case "add_ziva_voznja": {
                if (a == null)
                    return o("err", "Vozilo nije prijavljeno").toString();
                JSONObject z = novaVoznja(-1, "", 5, NULE, realan(p.get("lat"), a.lat), realan(p.get("lng"), a.lng));
                z.put("tip_poziva", 6).put("status_voznje", 5).put("id_vozila", a.vozilo).put("id_vozaca", a.vozac)
                        .put("potvrda", 1).put("vreme_stizanja", sada(false)).put("tarifa", p.getOrDefault("tarifa", ""));
                promeni(z);
                izRed(a);
                a.status = 50;
                return String.valueOf(z.getLong("id"));
            }
            case "change_tarifa":
                if (v != null)
                    promeni(v.put("tarifa", p.get("tarifa")));
                return "0";
            case "prijavi_kasnjenje":
                if (v != null)
                    promeni(v.put("kasnim", broj(p.get("kasnjenje"), 0)));
                return "0";
            case "upozorenje_remove": {
                JSONObject u = upozorenja.get((long) broj(p.get("id")));
                if (u != null)
                    u.put("aktivan", 0).put("verzija", ++verzija);
                return "0";
            }
            case "update_zona_zavrsanja":
                if (a != null)
                    a.zonaZavrsavanja = redovi.containsKey(broj(p.get("zona_zavrsavanja"))) ? broj(p.get("zona_zavrsavanja")) : -1;
                return "0";
            case "change_sif": {
                int vozac = broj(p.get("id_vozaca"));
                JSONObject vz = nadji(vozila, "id", broj(p.get("id_vozila")));
                if (vozac < 0 && vz != null)
                    vozac = vz.getInt("id_vozaca");
                JSONObject d = nadji(vozaci, "id", vozac);
                if (d == null || !d.getString("sif").equals(p.get("sif")) || p.getOrDefault("sif_nova", "").isEmpty())
                    return "-1";
                d.put("sif", p.get("sif_nova"));
                return "0";
            }
            case "vozac_statistika":
                return statistika(broj(p.get("id_vozaca")), p.getOrDefault("period_od", ""), p.getOrDefault("period_do", "9")).toString();
            default:
                return "0";
        }
    }

    private String prijava(Map<String, String> p) throws JSONException {
        int vozac = broj(p.get("id_vozaca")), vozilo = broj(p.get("id_vozila"));
        JSONObject d = nadji(vozaci, "id", vozac);
        if (d == null || nadji(vozila, "id", vozilo) == null || !d.getString("sif").equals(p.get("sif")))
            return o("err", 1).toString();
        long[] kazna = kazne.get(vozac);
        if (kazna != null && kazna[1] > System.currentTimeMillis())
            return o("err", 4, "od", vreme(kazna[0]), "do", vreme(kazna[1])).toString();
        if (broj(p.get("sync_ver")) != data.getInt("sync_verzija"))
            return o("err", 5).toString();
        Auto a = auta.get(vozilo);
        if (a != null && a.vozac != vozac)
            return o("err", 2).toString();
        for (Auto x : auta.values())
            if (x.vozac == vozac && x.vozilo != vozilo)
                return o("err", 3).toString();
        if (a != null)
            izRed(a);
        a = new Auto();
        a.vozilo = vozilo;
        a.vozac = vozac;
        auta.put(vozilo, a);
        dogadjaji.add(o("vreme", sada(false), "tip", "prijava", "id_vozila", vozilo, "id_vozaca", vozac, "ip_address", p.get("ip_address")));
        return o("id_vozaca", String.valueOf(vozac)).toString();
    }

    /** The poll (add_event with x=…): new rides and warnings since the last ping, queue position, end zone. */
    private String ping(Map<String, String> p) throws JSONException {
        Auto a = auta.get(broj(p.get("f")));
        if (a == null)
            return "0";
        if (p.containsKey("c")) {
            a.lat = Double.parseDouble(p.get("c"));
            a.lng = Double.parseDouble(p.get("d"));
        }
        JSONObject r = new JSONObject();
        JSONArray nove = noviji(voznje, a.verVoznje);
        if (nove.length() > 0) {
            r.put("voznje", nove);
            a.verVoznje = nove.getJSONObject(0).getLong("verzija");
        }
        JSONArray upoz = noviji(upozorenja, a.verUpozorenja);
        if (upoz.length() > 0) {
            r.put("upozorenja", upoz);
            a.verUpozorenja = upoz.getJSONObject(0).getLong("verzija");
        }
        if (rbr(a) > 0)
            r.put("rbr", rbr(a));
        if (a.zonaZavrsavanja > 0)
            r.put("zona_zavrsavanja", a.zonaZavrsavanja);
        return r.length() == 0 ? "0" : r.toString();
    }

    private String dogadjaj(Map<String, String> p, Auto a) throws JSONException {
        int tip = broj(p.get("tip"));
        JSONObject e = new JSONObject(p).put("vreme", sada(false));
        dogadjaji.add(e);
        if (a == null)
            return "0";
        if (tip == 18 || tip == 20) {
            izRed(a);
            auta.remove(a.vozilo);
        } else if (tip == 27 || tip == 28) {
            a.pauza = tip == 27;
        } else if (tip == 7 || tip == 8 || tip == 9) {
            upozorenje(tip, realan(p.get("lat"), a.lat), realan(p.get("lng"), a.lng), p.getOrDefault("poruka", ""), a.vozilo);
        }
        return "0";
    }

    private String zonaChange(Map<String, String> p, Auto a) throws JSONException {
        int broj = broj(p.get("broj")), status = broj(p.get("status"));
        if (a != null && status == 20 && redovi.containsKey(broj) && a.status < 40) {
            uRed(a, broj, "1".equals(p.get("ler")));
            return o("status", 20, "broj", broj, "rbr", rbr(a)).toString();
        }
        if (a != null) {
            izRed(a);
            if (a.status == 10 || a.status == 13)
                a.status = 20;
        }
        return o("status", status == 20 ? 40 : status).toString();
    }

    private String prihvatanje(JSONObject v, Auto a, int minuta) throws JSONException {
        boolean moja = v != null && a != null && v.getInt("status_voznje") == 2 && v.optInt("id_vozila", -1) == a.vozilo;
        if (!moja || minuta <= 0 || v.getInt("potvrda") == 2) {
            if (moja)   // declined or timed out: back to the dispatcher
                promeni(v.put("status_voznje", 1).put("id_vozila", JSONObject.NULL).put("id_vozaca", JSONObject.NULL));
            return o("prihvacena", 0).toString();
        }
        promeni(v.put("status_voznje", 3).put("licitirano_vreme", minuta).put("potvrda", 1).put("vreme_prihvatanja", sada(false)));
        izRed(a);
        a.status = Math.max(a.status, 40);
        return o("prihvacena", 1, "id_voznje", v.getLong("id"), "licitirano_vreme", minuta).toString();
    }

    /** change_status_voznje: stores the ride's new status and answers the car's new status. */
    private String statusVoznje(JSONObject v, Auto a, Map<String, String> p) throws JSONException {
        int sv = broj(p.get("status_voznje"));
        if (v != null) {
            v.put("status_voznje", sv).put("iznos", Double.parseDouble(p.getOrDefault("iznos", "0")))
                    .put("distanca", broj(p.get("distanca"), 0));
            if (p.containsKey("tarifa"))
                v.put("tarifa", p.get("tarifa"));
            if (sv == 4)
                v.put("vreme_stizanja", sada(true));
            if (sv >= 11)
                v.put("vreme_zavrsetka", sada(false));
            promeni(v);
        }
        if (a == null)
            return "0";
        if (sv == 4 || sv == 5) {
            a.status = sv == 4 ? 45 : 50;
        } else if (sv >= 11) {
            a.zonaZavrsavanja = -1;
            boolean sledeca = false;
            for (JSONObject x : voznje.values())
                sledeca |= x.optInt("id_vozila", -1) == a.vozilo && x.getInt("status_voznje") == 3;
            a.status = sledeca ? 40 : "1".equals(p.get("povratak")) && redovi.containsKey(broj(p.get("broj_stajalista"))) ? 13 : 20;
        }
        return String.valueOf(a.status);
    }

    private JSONObject statusVozila(Auto a) throws JSONException {
        if (a == null)
            return o("status_vozila", 0);
        if (a.zona > 0)
            return o("status_vozila", 10, "broj_stajalista", a.zona, "rbr", rbr(a));
        JSONArray moje = new JSONArray();
        for (JSONObject v : voznje.values())
            if (v.optInt("id_vozila", -1) == a.vozilo && v.getInt("status_voznje") >= 3 && v.getInt("status_voznje") <= 5)
                moje.put(v);
        if (a.status >= 40 && a.status <= 50 && moje.length() > 0)
            return o("status_vozila", a.status, "voznje", moje);
        return o("status_vozila", a.status >= 40 || a.status == 13 ? 20 : a.status);
    }

    private JSONArray statusStajalista() throws JSONException {
        int slobodni = 0;
        for (Auto x : auta.values())
            if (x.status == 10 || x.status == 13 || x.status == 20)
                slobodni++;
        JSONArray r = new JSONArray().put(o("uk_zauzeti", auta.size() - slobodni, "uk_slobodni", slobodni));
        for (int i = 0; i < stajalista.length(); i++) {
            int broj = stajalista.getJSONObject(i).getInt("broj"), zavrsavaju = 0;
            for (Auto x : auta.values())
                if (x.zonaZavrsavanja == broj)
                    zavrsavaju++;
            r.put(o("ime", stajalista.getJSONObject(i).getString("ime"), "broj", broj,
                    "broj_vozila", redovi.get(broj).size(), "zavrsavaju", zavrsavaju));
        }
        return r;
    }

    private JSONArray statistika(int vozac, String od, String doo) throws JSONException {
        Map<Integer, double[]> po = new LinkedHashMap<>();   // kriterijum -> {voznji, distanca, iznos}
        for (JSONObject v : voznje.values()) {
            String kraj = v.optString("vreme_zavrsetka", "");
            if (v.optInt("id_vozaca", -1) == vozac && v.getInt("status_voznje") == 11
                    && kraj.compareTo(od) >= 0 && kraj.compareTo(doo) <= 0) {
                double[] s = po.computeIfAbsent(v.getInt("kriterijum"), k -> new double[3]);
                s[0]++;
                s[1] += v.optLong("distanca", 0);
                s[2] += v.optDouble("iznos", 0);
            }
        }
        JSONArray r = new JSONArray();
        for (Map.Entry<Integer, double[]> e : po.entrySet())
            r.put(o("kriterijum", String.valueOf(e.getKey()), "opis", KRITERIJUMI[e.getKey()],
                    "br_voznji", (long) e.getValue()[0], "distanca", (long) e.getValue()[1], "iznos", e.getValue()[2]));
        return r;
    }

    // ------------------------------------------------------------------ operator side

    private String operator(String ime, Map<String, String> p) throws JSONException {
        int ulica = broj(p.get("ulica"), 1);
        String kucniBroj = p.getOrDefault("broj", "1"), opcije = p.getOrDefault("opcije", NULE);
        switch (ime) {
            case "ride":
                return String.valueOf(offerRide(broj(p.get("vozilo")), ulica, kucniBroj, broj(p.get("kriterijum"), 1), opcije));
            case "auction":
                return String.valueOf(auction(ulica, kucniBroj, opcije, broj(p.get("sekundi"), 20)));
            case "close":
                return String.valueOf(closeAuction(broj(p.get("id"))));
            case "cancel":
                return String.valueOf(cancel(broj(p.get("id"))));
            case "message":
                return message(p.getOrDefault("text", ""));
            case "warning":
                return String.valueOf(warning(broj(p.get("tip"), 7), realan(p.get("lat"), 45.254), realan(p.get("lng"), 19.8425),
                        p.getOrDefault("opis", "")));
            case "penalty":
                return penalty(broj(p.get("vozilo")), broj(p.get("minuta"), 10));
            case "state":
                return state().toString(2);
            default:
                return "nepoznato: " + ime;
        }
    }

    /**
     * Offers a new ride from street {@code ulica} to a car by push tip 3. vozilo <= 0 picks the
     * first car in the queue of the zone the address is in, else the first free car. Returns the
     * ride id (the ride stays "searching", status 1, when no car is found).
     */
    public long offerRide(int vozilo, int ulica, String kucniBroj, int kriterijum, String opcije) throws JSONException {
        String poruka;
        JSONObject v;
        synchronized (this) {
            v = novaVoznja(ulica, kucniBroj, kriterijum, opcije, 0, 0);
            Auto a = auta.get(vozilo > 0 ? vozilo : izaberi(v.getInt("broj_stajalista")));
            if (a == null) {
                promeni(v);
                return v.getLong("id");
            }
            promeni(v.put("status_voznje", 2).put("id_vozila", a.vozilo).put("id_vozaca", a.vozac));
            poruka = o("tip", 3, "data", v).toString();
        }
        push(poruka);
        return v.getLong("id");
    }

    /** Puts a new ride up for auction (status 6, kriterijum 3, seen by the cars through the ping); closes after the seconds (0 = only by closeAuction). */
    public synchronized long auction(int ulica, String kucniBroj, String opcije, int sekundi) throws JSONException {
        JSONObject v = novaVoznja(ulica, kucniBroj, 3, opcije, 0, 0);
        promeni(v.put("status_voznje", 6));
        long id = v.getLong("id");
        if (sekundi > 0)
            tajmer.schedule(() -> {
                try {
                    closeAuction(id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, sekundi, TimeUnit.SECONDS);
        return id;
    }

    /** Closes an auction: the lowest bid wins and gets a push tip 3 (kriterijum 3). Returns the winning car or -1. */
    public int closeAuction(long id) throws JSONException {
        String poruka;
        int pobednik = -1;
        synchronized (this) {
            JSONObject v = voznje.get(id);
            if (v == null || v.getInt("status_voznje") != 6)
                return -1;
            Map<Integer, Integer> bids = ponude.remove(id);
            if (bids != null)
                for (Map.Entry<Integer, Integer> e : bids.entrySet())
                    if (pobednik < 0 || e.getValue() < bids.get(pobednik))
                        pobednik = e.getKey();
            Auto a = auta.get(pobednik);
            if (a == null) {
                promeni(v.put("status_voznje", 12));
                return -1;
            }
            promeni(v.put("status_voznje", 2).put("id_vozila", a.vozilo).put("id_vozaca", a.vozac)
                    .put("licitirano_vreme", bids.get(pobednik)));
            poruka = o("tip", 3, "data", v).toString();
        }
        push(poruka);
        return pobednik;
    }

    /** Cancels a ride (potvrda 2); the cars learn it through the ping. */
    public synchronized boolean cancel(long id) throws JSONException {
        JSONObject v = voznje.get(id);
        if (v != null)
            promeni(v.put("potvrda", 2));
        return v != null;
    }

    /** A dispatcher's message to the app (push tip 1). Returns the app's reply. */
    public String message(String text) throws JSONException {
        return push(o("tip", 1, "data", text).toString());
    }

    /** A warning for every car through the ping: 7 traffic jam, 8 panic, 9 police, 34 notice to everyone. */
    public synchronized long warning(int tip, double lat, double lng, String opis) throws JSONException {
        return upozorenje(tip, lat, lng, opis, 0);
    }

    /** Penalty: the car's driver cannot log in for the minutes, and the app is logged out (push tip 5). */
    public String penalty(int vozilo, int minuta) throws JSONException {
        synchronized (this) {
            Auto a = auta.get(vozilo);
            JSONObject vz = nadji(vozila, "id", vozilo);
            int vozac = a != null ? a.vozac : vz != null ? vz.getInt("id_vozaca") : -1;
            long sad = System.currentTimeMillis();
            kazne.put(vozac, new long[]{sad, sad + minuta * 60000L});
        }
        return push(o("tip", 5).toString());
    }

    /** Everything the server holds now, for operators and tests. */
    public synchronized JSONObject state() throws JSONException {
        JSONArray cars = new JSONArray();
        for (Auto a : auta.values())
            cars.put(o("vozilo", a.vozilo, "vozac", a.vozac, "status", a.status, "zona", a.zona, "rbr", rbr(a),
                    "pauza", a.pauza, "ler", a.ler, "lat", a.lat, "lng", a.lng, "zona_zavrsavanja", a.zonaZavrsavanja));
        return o("auta", cars, "voznje", new JSONArray(voznje.values()), "upozorenja", new JSONArray(upozorenja.values()),
                "dogadjaji", new JSONArray(dogadjaji));
    }

    /** Push to the app: open, write the JSON, half-close, read the reply ("0" delivered), close. */
    public String push(String json) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(pushHost, pushPort), 3000);
            s.setSoTimeout(5000);
            s.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            s.shutdownOutput();
            String odgovor = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            zapisi(json, odgovor);
            return odgovor;
        } catch (IOException e) {
            zapisi(json, "greska: " + e.getMessage());
            return "greska: " + e.getMessage();
        }
    }

    private synchronized void zapisi(String push, String odgovor) {
        dogadjaji.add(new JSONObject(Map.of("vreme", sada(false), "push", push, "odgovor", odgovor)));
    }

    // ------------------------------------------------------------------ geocoder

    /** Nominatim-style search over the streets: [{lat, lon, display_name "number, street, city"}]. */
    synchronized JSONArray trazi(String q, int limit) throws JSONException {
        String n = normalizuj(q);
        JSONArray r = new JSONArray();
        for (int i = 0; i < ulice.length() && r.length() < limit; i++) {
            JSONObject u = ulice.getJSONObject(i);
            String ime = normalizuj(u.getString("ime"));
            // Unlike Nominatim, which geocodes over OpenStreetMap data, this stub only tests
            // whether the accent-stripped query and street name contain one another, and every hit
            // carries the street's single stored point whatever house number was asked for.
            if (n.isEmpty() || !(n.contains(ime) || ime.contains(n)))
                continue;
            Matcher m = Pattern.compile(Pattern.quote(ime) + "\\s*(\\d+\\w?)").matcher(n);
            // Nominatim's JSON results carry further fields per hit, such as place_id, osm_type,
            // osm_id and boundingbox; this stub builds only lat, lon and display_name, with lat
            // and lon as strings as Nominatim gives them.
            r.put(o("lat", String.valueOf(u.getDouble("lat")), "lon", String.valueOf(u.getDouble("lng")),
                    "display_name", (m.find() ? m.group(1) + ", " : "") + u.getString("ime") + ", " + data.getString("grad")));
        }
        return r;
    }

    private static String normalizuj(String s) {
        s = s.toLowerCase().replace("đ", "dj").trim();
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    // ------------------------------------------------------------------ state helpers

    private JSONObject novaVoznja(int ulica, String kucniBroj, int kriterijum, String opcije, double lat, double lng)
            throws JSONException {
        JSONObject u = nadji(ulice, "id", ulica);
        String adresa = "";
        if (u != null) {
            lat = u.getDouble("lat");
            lng = u.getDouble("lng");
            adresa = u.getString("ime") + " " + kucniBroj;
        }
        int zona = zonaZa(lat, lng);
        JSONObject s = nadji(stajalista, "broj", zona);
        JSONObject v = o("id", ++poslednjaVoznja, "tip_poziva", 1, "vreme_poziva", sada(false), "status_voznje", 1,
                "adresa_start", adresa, "start_ulica_id", ulica, "start_ulica_broj", kucniBroj, "lat_start", lat, "lng_start", lng,
                "id_vozila", JSONObject.NULL, "id_vozaca", JSONObject.NULL, "kriterijum", kriterijum,
                "karavan", bit(opcije, 0), "ljubimci", bit(opcije, 1), "kablovi", bit(opcije, 2), "dostava", bit(opcije, 3),
                "pasos", bit(opcije, 5), "opcije", opcije, "potvrda", 0, "broj_stajalista", zona,
                "udaljeno", s != null ? s.getInt("udaljeno") : 0, "licitirano_vreme", JSONObject.NULL, "kasnim", 0, "opis", "");
        voznje.put(v.getLong("id"), v);
        return v;
    }

    private void promeni(JSONObject v) throws JSONException {
        v.put("verzija", ++verzija);
    }

    private long upozorenje(int tip, double lat, double lng, String opis, int vozilo) throws JSONException {
        JSONObject u = o("id", ++poslednjeUpozorenje, "lat", lat, "lng", lng, "aktivan", 1, "tip", tip,
                "vreme", sada(false), "opis", opis, "vozilo_prijavilo", vozilo, "verzija", ++verzija);
        upozorenja.put(poslednjeUpozorenje, u);
        return poslednjeUpozorenje;
    }

    private int izaberi(int zona) {
        for (int vozilo : redovi.getOrDefault(zona, new ArrayList<>()))
            if (!auta.get(vozilo).pauza)
                return vozilo;
        for (Auto a : auta.values())
            if ((a.status == 10 || a.status == 20) && !a.pauza)
                return a.vozilo;
        return -1;
    }

    private void uRed(Auto a, int broj, boolean ler) {
        if (a.zona != broj) {
            izRed(a);
            if (ler)
                redovi.get(broj).add(0, a.vozilo);
            else
                redovi.get(broj).add(a.vozilo);
        }
        a.zona = broj;
        a.ler = ler;
        a.status = 10;
    }

    private void izRed(Auto a) {
        if (a.zona > 0)
            redovi.get(a.zona).remove((Integer) a.vozilo);
        a.zona = -1;
        a.ler = false;
    }

    private int rbr(Auto a) {
        return a.zona > 0 ? redovi.get(a.zona).indexOf(a.vozilo) + 1 : 0;
    }

    /** The zone whose polygon holds the point, -1 if none. */
    private int zonaZa(double lat, double lng) throws JSONException {
        for (int i = 0; i < stajalista.length(); i++) {
            JSONArray r = stajalista.getJSONObject(i).getJSONArray("rejon");
            boolean unutra = false;
            for (int k = 0, j = r.length() - 1; k < r.length(); j = k++) {
                double yk = r.getJSONArray(k).getDouble(0), xk = r.getJSONArray(k).getDouble(1);
                double yj = r.getJSONArray(j).getDouble(0), xj = r.getJSONArray(j).getDouble(1);
                if ((yk > lat) != (yj > lat) && lng < (xj - xk) * (lat - yk) / (yj - yk) + xk)
                    unutra = !unutra;
            }
            if (unutra)
                return stajalista.getJSONObject(i).getInt("broj");
        }
        return -1;
    }

    private JSONArray rejoni() throws JSONException {
        JSONArray r = new JSONArray();
        for (int i = 0; i < stajalista.length(); i++)
            dodajRejon(r, stajalista.getJSONObject(i).getInt("broj"), stajalista.getJSONObject(i).getJSONArray("rejon"));
        dodajRejon(r, 666, data.getJSONArray("gradska_tarifa"));
        return r;
    }

    private static void dodajRejon(JSONArray r, int id, JSONArray tacke) throws JSONException {
        for (int k = 0; k < tacke.length(); k++)
            r.put(o("id_rejona", id, "rbr", k + 1, "lat", tacke.getJSONArray(k).getDouble(0), "lng", tacke.getJSONArray(k).getDouble(1)));
    }

    /** Rows newer than the version, highest version first (the app keeps element 0's as its last). */
    private static JSONArray noviji(Map<Long, JSONObject> redovi, long ver) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject x : redovi.values())
            if (x.optLong("verzija") > ver)
                l.add(x);
        l.sort((x, y) -> Long.compare(y.optLong("verzija"), x.optLong("verzija")));
        return new JSONArray(l);
    }

    private static JSONArray izdvoj(JSONArray a, String... kljucevi) throws JSONException {
        JSONArray r = new JSONArray();
        for (int i = 0; i < a.length(); i++)
            r.put(new JSONObject(a.getJSONObject(i), kljucevi));
        return r;
    }

    private static JSONObject nadji(JSONArray a, String kljuc, Object vrednost) throws JSONException {
        for (int i = 0; i < a.length(); i++)
            if (String.valueOf(vrednost).equals(a.getJSONObject(i).optString(kljuc)))
                return a.getJSONObject(i);
        return null;
    }

    static JSONObject o(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static int bit(String opcije, int i) {
        return opcije.length() > i && opcije.charAt(i) == '1' ? 1 : 0;
    }

    private static int broj(String s) {
        return broj(s, -1);
    }

    private static int broj(String s, int podrazumevano) {
        try {
            return (int) Double.parseDouble(s);
        } catch (Exception e) {
            return podrazumevano;
        }
    }

    /** A non-zero number from the parameter, else the default. */
    private static double realan(String s, double podrazumevano) {
        try {
            double d = Double.parseDouble(s);
            return d != 0 ? d : podrazumevano;
        } catch (Exception e) {
            return podrazumevano;
        }
    }

    private static String sada(boolean milisekunde) {
        return new SimpleDateFormat(milisekunde ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String vreme(long ms) {
        return new SimpleDateFormat("HH:mm").format(new Date(ms));
    }
}
