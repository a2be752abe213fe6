package com.garreza.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidKeyStore;
import host.Hub;

@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {
  private Context context;

  @Before
  public void start() throws Exception {
    AndroidKeyStore.install();
    Hub.start();
    context = RuntimeEnvironment.getApplication();
  }

  /** Approves a device code as a person does on the hub's page. */
  static void approve(String url, String name) throws Exception {
    var page = new URL(url + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8)).openConnection();
    try (var in = page.getInputStream()) { in.readAllBytes(); }
  }

  private static NativeApi.ApiError refused(NativeApi api, String path, JSONObject body) throws Exception {
    try {
      api.request(path, body);
    } catch (NativeApi.ApiError error) {
      return error;
    }
    throw new AssertionError("accepted " + path);
  }

  private static JSONObject session(String token, long expiresAt) throws Exception {
    return new JSONObject().put("token", token).put("csrf", "c".repeat(40))
        .put("user", new JSONObject().put("id", "u1").put("name", "Ana")).put("expiresAt", expiresAt);
  }

  @Test
  public void deviceFlowSignsInAcrossRestartsAndLogsOut() throws Exception {
    var api = new NativeApi(context);
    var verifier = NativeApi.nonce();
    var start = api.request("device/start", new JSONObject().put("challenge", NativeApi.challenge(verifier)));
    assertTrue(api.request("device/poll", new JSONObject().put("id", start.getString("id"))
        .put("verifier", verifier)).optBoolean("pending"));
    approve(start.getString("url"), "Ana");
    assertEquals(400, refused(api, "device/poll", new JSONObject().put("id", start.getString("id"))
        .put("verifier", NativeApi.nonce())).status);
    api.save(api.request("device/poll", new JSONObject().put("id", start.getString("id")).put("verifier", verifier)));

    var restarted = new NativeApi(context);
    assertTrue(restarted.signedIn());
    assertEquals("Ana", restarted.user().getString("name"));
    var lobby = restarted.request("social/lobby", null).getJSONObject("lobby");
    assertEquals("Ana", lobby.getJSONArray("members").getString(0));

    restarted.request("logout", new JSONObject());
    assertEquals(401, refused(restarted, "social/lobby", null).status);
    assertFalse(restarted.signedIn());
    assertFalse(new NativeApi(context).signedIn());
  }

  @Test
  public void expiredOrInvalidSessionsLeaveItSignedOut() throws Exception {
    var api = new NativeApi(context);
    api.save(session("t".repeat(40), System.currentTimeMillis() - 1));
    assertFalse(new NativeApi(context).signedIn());
    assertNull(context.getSharedPreferences("native-session", Context.MODE_PRIVATE).getString("encrypted", null));

    for (var bad : new JSONObject[] {session("short", Long.MAX_VALUE),
        session("t".repeat(40), Long.MAX_VALUE).put("user", null)}) {
      try {
        api.save(bad);
        fail("saved " + bad);
      } catch (NativeApi.ApiError unexpected) {
        throw unexpected;
      } catch (Exception expected) {
        assertFalse(new NativeApi(context).signedIn());
      }
    }
    context.getSharedPreferences("native-session", Context.MODE_PRIVATE).edit()
        .putString("encrypted", "{\"iv\":\"AAAA\",\"data\":\"AAAA\"}").commit();
    assertFalse(new NativeApi(context).signedIn());
  }

  @Test
  public void pendingSignInLastsUntilItsDeadline() throws Exception {
    var api = new NativeApi(context);
    api.savePending("id-1", "verifier-1", System.currentTimeMillis() + 60_000);
    assertEquals("verifier-1", new NativeApi(context).pending().getString("verifier"));
    api.savePending("id-2", "verifier-2", System.currentTimeMillis() - 1);
    assertNull(api.pending());
    assertNull(api.pending());
  }

  @Test
  public void failuresReachTheCallerAndOnlyA401OutsideDeviceDropsTheSession() throws Exception {
    var api = new NativeApi(context);
    var outside = refused(api, "admin/users", null);
    assertEquals(400, outside.status);
    assertEquals("Ruta no autorizada.", outside.getMessage());
    assertEquals(400, refused(api, "social/lobby#x", null).status);

    api.save(session("t".repeat(40), Long.MAX_VALUE));
    var expired = refused(api, "device/poll", new JSONObject().put("id", "nope").put("verifier", "v"));
    assertEquals(410, expired.status);
    assertEquals("El código venció.", expired.getMessage());
    assertTrue(api.signedIn());
    var denied = refused(api, "social/lobby", null);
    assertEquals(401, denied.status);
    assertEquals("Sesión no válida.", denied.getMessage());
    assertFalse(api.signedIn());
  }
}
