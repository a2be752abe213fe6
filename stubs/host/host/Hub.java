// Stand-in for the game hub's server (https://hub.arcade.example/launcher), which is not to be had
// here: an HTTPS server on 127.0.0.1:443 with the certificate that the build makes, serving the
// JSON API that the app calls and the page where a person approves a device code. Its state lives
// in memory and every answer is computed from the requests.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Hub {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final long DEVICE_TTL = 600_000L;
  private static final long VOICE_TTL = 30_000L;
  private static Hub running;

  private final String lobby = random(24);
  private final Map<String, Device> devices = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private final Map<String, Voice> voices = new HashMap<>();
  private final List<JSONObject> events = new ArrayList<>();
  private long seq;

  private static final class Device {
    String challenge;
    String code;
    String name;
    long deadline;
  }

  private static final class Session {
    String token;
    String csrf;
    JSONObject user;
  }

  private static final class Voice {
    String id;
    Session session;
    long beat;
  }

  private static final class Failure extends Exception {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }

  /** Serves on 127.0.0.1:443 once per JVM; a port already held by a running stand-in is reused. */
  public static synchronized void start() throws Exception {
    if (running != null) return;
    var keys = KeyStore.getInstance("PKCS12");
    try (var in = new FileInputStream(System.getProperty("hub.keystore", "target/hub.p12"))) {
      keys.load(in, "changeit".toCharArray());
    }
    var managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, "changeit".toCharArray());
    var tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server;
    try {
      server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    } catch (BindException taken) {
      return;
    }
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      var thread = new Thread(task, "hub");
      thread.setDaemon(true);
      return thread;
    }));
    running = new Hub();
    server.createContext("/launcher/", running::handle);
    server.start();
  }

  private static String random(int bytes) {
    var value = new byte[bytes];
    RANDOM.nextBytes(value);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String type = "application/json";
    String text;
    try {
      var path = exchange.getRequestURI().getPath().substring("/launcher/".length());
      var query = query(exchange.getRequestURI().getRawQuery());
      if (path.equals("device") && exchange.getRequestMethod().equals("GET")) {
        type = "text/plain; charset=utf-8";
        text = approve(query.get("code"), query.get("name"));
      } else if (path.startsWith("api/")) {
        var post = exchange.getRequestMethod().equals("POST");
        var body = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        synchronized (this) {
          text = api(path.substring(4), query, body, exchange).toString();
        }
      } else {
        throw new Failure(404, "No encontrado.");
      }
    } catch (Failure failure) {
      status = failure.status;
      text = "{\"error\":" + JSONObject.quote(failure.getMessage()) + "}";
    } catch (Exception error) {
      status = 400;
      text = "{\"error\":\"Solicitud inválida.\"}";
    }
    var bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (var out = exchange.getResponseBody()) { out.write(bytes); }
  }

  private static Map<String, String> query(String raw) {
    var values = new HashMap<String, String>();
    if (raw == null) return values;
    for (var pair : raw.split("&")) {
      var at = pair.indexOf('=');
      if (at > 0) values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
    }
    return values;
  }

  private synchronized String approve(String code, String name) throws Failure {
    if (name == null || name.isBlank()) throw new Failure(400, "Falta el nombre.");
    for (var device : devices.values()) {
      if (device.code.equals(code) && device.deadline > System.currentTimeMillis()) {
        device.name = name;
        return "Código " + code + " aprobado para " + name + ".";
      }
    }
    throw new Failure(404, "Código desconocido o vencido.");
  }

  private JSONObject api(String path, Map<String, String> query, JSONObject body, HttpExchange exchange) throws Exception {
    var now = System.currentTimeMillis();
    voices.values().removeIf(voice -> {
      if (voice.beat + VOICE_TTL > now) return false;
      tellOthers(voice, "leave");
      return true;
    });
    if (path.equals("device/start") && body != null) {
      var challenge = body.optString("challenge");
      if (!challenge.matches("[A-Za-z0-9_-]{43}")) throw new Failure(400, "Desafío inválido.");
      var device = new Device();
      device.challenge = challenge;
      device.code = random(6).toUpperCase().replaceAll("[^A-Z0-9]", "X");
      device.deadline = now + DEVICE_TTL;
      var id = random(24);
      devices.put(id, device);
      return new JSONObject().put("id", id).put("code", device.code)
          .put("url", "https://hub.arcade.example/launcher/device?code=" + device.code)
          .put("expiresIn", DEVICE_TTL / 1000);
    }
    if (path.equals("device/poll") && body != null) {
      var id = body.optString("id");
      var device = devices.get(id);
      if (device == null || device.deadline <= now) {
        devices.remove(id);
        throw new Failure(410, "El código venció.");
      }
      if (device.name == null) return new JSONObject().put("pending", true);
      var digest = MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").getBytes(StandardCharsets.US_ASCII));
      if (!Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(device.challenge)) {
        throw new Failure(400, "Verificador inválido.");
      }
      devices.remove(id);
      var session = new Session();
      session.token = random(32);
      session.csrf = random(32);
      session.user = new JSONObject().put("id", userId(device.name)).put("name", device.name);
      sessions.put(session.token, session);
      return new JSONObject().put("token", session.token).put("csrf", session.csrf)
          .put("user", session.user).put("expiresAt", now + 30L * 24 * 3_600_000L);
    }
    var session = authorize(exchange, body != null);
    var voice = voices.get(session.token);
    switch (path) {
      case "logout":
        if (voice != null) drop(voice);
        sessions.remove(session.token);
        return new JSONObject().put("ok", true);
      case "social/lobby": {
        var members = new LinkedHashSet<String>();
        for (var other : sessions.values()) members.add(other.user.getString("name"));
        var elsewhere = false;
        for (var other : voices.values()) {
          elsewhere |= other.session != session && sameUser(other.session, session);
        }
        return new JSONObject().put("lobby", new JSONObject().put("id", lobby).put("name", "Lobby Brisa")
            .put("members", new JSONArray(members))).put("voiceElsewhere", elsewhere);
      }
      case "social/voice/ice":
        return new JSONObject().put("iceServers", new JSONArray());
      case "social/voice/join":
        if (body == null) break;
        if (!lobby.equals(body.optString("lobby"))) throw new Failure(404, "Lobby desconocido.");
        for (var other : new ArrayList<>(voices.values())) {
          if (other.session == session || !sameUser(other.session, session)) continue;
          if (!body.optBoolean("replace")) throw new Failure(409, "Ya estás en la voz desde otro dispositivo.");
          drop(other);
        }
        if (voice != null) drop(voice);
        voice = new Voice();
        voice.id = random(12);
        voice.session = session;
        voice.beat = now;
        var peers = new JSONArray();
        for (var other : voices.values()) {
          peers.put(new JSONObject().put("id", other.id).put("name", other.session.user.getString("name")));
        }
        voices.put(session.token, voice);
        tellOthers(voice, "join");
        return new JSONObject().put("self", voice.id).put("peers", peers).put("since", seq);
      default:
        break;
    }
    if (voice == null) throw new Failure(404, "No estás en la voz.");
    switch (path) {
      case "social/voice/signal": {
        if (body == null) break;
        var type = body.optString("type");
        if (!type.matches("offer|answer|candidate")) throw new Failure(400, "Señal inválida.");
        var to = body.optString("to");
        if (voices.values().stream().noneMatch(other -> other.id.equals(to))) throw new Failure(404, "Par desconocido.");
        event(voice.id, to, type, body.opt("data"));
        return new JSONObject().put("ok", true);
      }
      case "social/voice/poll": {
        var since = Long.parseLong(query.getOrDefault("since", "0"));
        var mine = new JSONArray();
        for (var event : events) {
          if (event.getLong("seq") > since && voice.id.equals(event.getString("to"))) {
            mine.put(new JSONObject(event, new String[] {"seq", "from", "type", "data"}));
          }
        }
        return new JSONObject().put("events", mine).put("since", seq);
      }
      case "social/voice/heartbeat":
        if (body == null) break;
        voice.beat = now;
        return new JSONObject().put("ok", true);
      case "social/voice/leave":
        if (body == null) break;
        drop(voice);
        return new JSONObject().put("ok", true);
      default:
        break;
    }
    throw new Failure(404, "No encontrado.");
  }

  private Session authorize(HttpExchange exchange, boolean post) throws Failure {
    var header = exchange.getRequestHeaders().getFirst("Authorization");
    var session = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
    if (session == null) throw new Failure(401, "Sesión no válida.");
    if (post && !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
      throw new Failure(403, "CSRF inválido.");
    }
    return session;
  }

  private static boolean sameUser(Session one, Session two) {
    return one.user.optString("id").equals(two.user.optString("id"));
  }

  private String userId(String name) throws Exception {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
  }

  private void drop(Voice voice) {
    voices.remove(voice.session.token);
    tellOthers(voice, "leave");
  }

  private void tellOthers(Voice voice, String type) {
    for (var other : voices.values()) {
      if (other != voice) event(voice.id, other.id, type, voice.session.user);
    }
  }

  private void event(String from, String to, String type, Object data) {
    try {
      events.add(new JSONObject().put("seq", ++seq).put("from", from).put("to", to).put("type", type)
          .put("data", data == null ? JSONObject.NULL : data));
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }
}
