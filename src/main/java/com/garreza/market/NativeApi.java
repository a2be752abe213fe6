/*
 * Stores a login session and a pending device login as AES-GCM envelopes in private
 * SharedPreferences under one AndroidKeyStore key, and calls the hub's JSON API over HTTPS. The
 * session field is shared state guarded by the instance monitor; the constructor loads it and
 * drops it when it is expired or unreadable. request passes each call to requestOnce, which checks
 * the path, attaches the session's bearer and CSRF tokens, and clears the session on a 401 outside
 * device/ paths.
 */
package com.garreza.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeApi {
  static final String HUB = "https://hub.arcade.example/launcher";
  /**
   * Hosts are matched by exact string equality, so a host such as sub.hub.arcade.example is
   * rejected.
   */
  static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
      "hub.arcade.example", "alpha.arcade.example", "beta.arcade.example", "gamma.arcade.example", "delta.arcade.example", "epsilon.arcade.example", "zeta.arcade.example"));
  private static final String KEY = "garreza-native-session-v1";
  private final SharedPreferences prefs;
  private JSONObject session;

  NativeApi(Context context) {
    prefs = context.getSharedPreferences("native-session", Context.MODE_PRIVATE);
    load();
  }

  static boolean allowedGameUri(Uri uri) {
    return uri != null && "https".equalsIgnoreCase(uri.getScheme())
        && HOSTS.contains(uri.getHost()) && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  synchronized boolean signedIn() {
    // A missing expiresAt reads as 0, so a session without it counts as signed out.
    return session != null && session.optLong("expiresAt") > System.currentTimeMillis();
  }

  synchronized JSONObject user() {
    return session == null ? null : session.optJSONObject("user");
  }

  synchronized void reload() { load(); }

  synchronized void clear() {
    session = null;
    prefs.edit().remove("encrypted").apply();
  }

  synchronized void save(JSONObject value) throws Exception {
    // Both tokens must be 32 to 200 URL-safe characters, and a user object must exist before
    // anything is stored.
    if (!value.optString("token").matches("[A-Za-z0-9_-]{32,200}")
        || !value.optString("csrf").matches("[A-Za-z0-9_-]{32,200}")
        || value.optJSONObject("user") == null)
      throw new Exception("Sesión inválida.");
    // The value is sealed and written before the field changes, so if seal throws, the previous
    // session stays in place.
    prefs.edit().putString("encrypted", seal(value)).apply();
    session = value;
  }

  synchronized void savePending(String id, String verifier, long deadline) throws Exception {
    // commit writes synchronously, unlike the apply calls elsewhere, so the verifier is on disk
    // when this returns.
    prefs.edit().putString("pending", seal(new JSONObject()
        .put("id", id)
        .put("verifier", verifier)
        .put("deadline", deadline))).commit();
  }

  synchronized void clearPending() { prefs.edit().remove("pending").apply(); }

  synchronized JSONObject pending() {
    try {
      var encrypted = prefs.getString("pending", null);
      if (encrypted == null) return null;
      var value = unseal(encrypted);
      // An expired deadline, or a missing one (read as 0), removes the entry and reports none.
      if (value.optLong("deadline") <= System.currentTimeMillis()) {
        clearPending();
        return null;
      }
      return value;
    } catch (Exception ignored) {
      clearPending();
      return null;
    }
  }

  // Encrypts with the keystore key and stores IV and ciphertext as a JSON envelope.
  private static String seal(JSONObject value) throws Exception {
    // No IV is passed, because the key requires randomized encryption; the cipher generates a
    // fresh IV, which getIV reads back.
    var cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    var encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
    return new JSONObject()
        .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
        .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
        .toString();
  }

  private static JSONObject unseal(String encrypted) throws Exception {
    var envelope = new JSONObject(encrypted);
    var cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A 128-bit tag is expected, and doFinal throws if the IV, data or tag do not authenticate
    // under the key.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
        Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
    return new JSONObject(new String(cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)),
        StandardCharsets.UTF_8));
  }

  private synchronized void load() {
    try {
      var encrypted = prefs.getString("encrypted", null);
      if (encrypted == null) { session = null; return; }
      session = unseal(encrypted);

      // An expired decrypted session is removed from disk as well as from memory.
      if (!signedIn()) clear();
    } catch (Exception error) {
      Log.w("ArcadeNativeAuth", "Keystore session load: " + error.getClass().getSimpleName());
      clear();
    }
  }

  private static SecretKey key() throws Exception {
    var store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
    var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
    return generator.generateKey();
  }

  static String nonce() {
    // 32 random bytes encode to 43 unpadded URL-safe characters.
    var bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return Base64.encodeToString(bytes,
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /**
   * Hashes the ASCII bytes of the verifier; the 32-byte digest likewise encodes to 43 characters.
   */
  static String challenge(String verifier) throws Exception {
    return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
            .digest(verifier.getBytes(StandardCharsets.US_ASCII)),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  // Retries DNS failures up to three attempts in total, waiting longer after each.
  JSONObject request(String path, JSONObject body) throws Exception {
    // Attempt 0 fails and sleeps 1 s, attempt 1 fails and sleeps 3 s, and attempt 2 rethrows; any
    // other exception leaves at once.
    for (var attempt = 0;; attempt++) {
      try {
        return requestOnce(path, body);
      } catch (UnknownHostException dns) {
        Log.w("ArcadeNativeDns", "Pre-connect DNS failure for fixed launcher host; attempt="
            + (attempt + 1) + "; cause=" + (dns.getCause() == null ? "none" : dns.getCause().getClass().getSimpleName()));
        if (attempt >= 2) throw dns;
        Thread.sleep(attempt == 0 ? 1_000L : 3_000L);
      }
    }
  }

  private JSONObject requestOnce(String path, JSONObject body) throws Exception {
    if (path == null || path.length() > 600) throw new ApiError(400, "Ruta no autorizada.");
    // Allows only the listed endpoints with an optional plain query, such as device/poll or
    // social/friends?page=2; catalog/x, or a query with spaces or slashes, is refused before any
    // connection is opened.
    if (!path.matches("(?:catalog|me|logout|launch|device/(?:start|poll)|social/[a-z/]+)(?:\\?[A-Za-z0-9_=%&.-]+)?")) throw new ApiError(400, "Ruta no autorizada.");
    var connection = (HttpsURLConnection) new URL(HUB + "/api/" + path).openConnection();
    // Redirects are not followed, so a 3xx status reaches the non-2xx branch below and becomes an
    // ApiError.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "ArcadeAndroid/1.1.0");
    // The session is read under the monitor so that clear or save on another thread cannot change
    // it between the signedIn check and getString.
    synchronized (this) {
      if (signedIn()) {
        connection.setRequestProperty("Authorization", "Bearer " + session.getString("token"));
        if (body != null) connection.setRequestProperty("X-CSRF-Token", session.getString("csrf"));
      }
    }
    try {
      if (body != null) {
        var bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 16_384) throw new ApiError(400, "Mensaje demasiado largo.");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(bytes.length);
        connection.setRequestProperty("Content-Type", "application/json");
        try (var output = connection.getOutputStream()) { output.write(bytes); }
      }
      var status = connection.getResponseCode();
      var stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      var capture = new ByteArrayOutputStream();
      if (stream != null) try (stream) {
        var buffer = new byte[8192];
        for (int count; (count = stream.read(buffer)) != -1;) {
          capture.write(buffer, 0, count);
          // The limit is checked after each write, so up to one 8 KiB chunk past 1 MiB may be
          // buffered before the 502 error.
          if (capture.size() > 1_048_576) throw new ApiError(502, "Respuesta demasiado grande.");
        }
      }
      // An empty body, or a non-JSON one with an error status, reads as {} so the status decides.
      var text = new String(capture.toByteArray(), StandardCharsets.UTF_8);
      var value = new JSONObject();
      try {
        if (!text.isEmpty()) value = new JSONObject(text);
      } catch (JSONException bad) {
        // Unparseable JSON is an error only when the status is below 300.
        if (status < 300) throw bad;
      }
      if (status < 200 || status >= 300) {
        // A 401 drops the stored session, except on the device/start and device/poll calls.
        if (status == 401 && !path.startsWith("device/")) clear();
        throw new ApiError(status, value.optString("error", value.optString("message", "No se pudo completar la solicitud.")));
      }
      value.put("_httpStatus", status);
      return value;
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Carries the HTTP status, or a local 400 or 502 for refused paths, oversized bodies and
   * oversized responses.
   */
  static final class ApiError extends Exception {
    final int status;
    ApiError(int status, String message) { super(message); this.status = status; }
  }
}
