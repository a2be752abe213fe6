package com.garreza.market;

import static com.garreza.market.NativeHomeActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import host.AndroidKeyStore;
import host.Hub;

// The test plays the engine's JavaScript side of the bridge, which Robolectric does not run.
@RunWith(RobolectricTestRunner.class)
public class LobbyOverlayServiceTest {
  private static final String ENGINE = "https://voice.example/launcher/native-audio/";
  private Application app;
  private ServiceController<LobbyOverlayService> service;
  private LobbyOverlayService.AudioBridge bridge;
  private String lobby;

  @Before
  public void join() throws Exception {
    AndroidKeyStore.install();
    Hub.start();
    app = RuntimeEnvironment.getApplication();
    NativeHomeActivityTest.signIn(app, "Ana");
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    lobby = new NativeApi(app).request("social/lobby", null).getJSONObject("lobby").getString("id");
    LobbyOverlayService.join(app, lobby, false);
    service = Robolectric.buildService(LobbyOverlayService.class, shadowOf(app).getNextStartedService())
        .create().startCommand(0, 1);
    bridge = (LobbyOverlayService.AudioBridge) shadowOf(engine()).getJavascriptInterface("ChavitoNativeAudio");
    bridge.ready();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("window.nativeVoice.start(\"" + lobby + "\",{replace:false}).catch(window.nativeVoiceError)",
        shadowOf(engine()).getLastEvaluatedJavascript());
  }

  @After
  public void stop() {
    service.destroy();
  }

  private WebView engine() throws Exception {
    var field = LobbyOverlayService.class.getDeclaredField("engine");
    field.setAccessible(true);
    return (WebView) field.get(service.get());
  }

  private String evaluated() throws Exception {
    return shadowOf(engine()).getLastEvaluatedJavascript();
  }

  private int serve(String url) throws Exception {
    var request = new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    var response = shadowOf(engine()).getWebViewClient().shouldInterceptRequest(engine(), request);
    if (response.getStatusCode() == 200) {
      assertTrue(response.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
      assertTrue(response.getData().readAllBytes().length > 0);
    }
    return response.getStatusCode();
  }

  private List<String> microphone(String origin) throws Exception {
    var answers = new ArrayList<String>();
    shadowOf(engine()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse(origin); }
      @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
      @Override public void grant(String[] resources) { answers.add("grant"); }
      @Override public void deny() { answers.add("deny"); }
    });
    shadowOf(Looper.getMainLooper()).idle();
    return answers;
  }

  @Test
  public void voiceCallJoinsThroughTheEngineAndLeaves() throws Exception {
    assertEquals(ENGINE + "index.html", shadowOf(engine()).getLastLoadedUrl());
    for (var asset : new String[] {"index.html", "native-audio.mjs", "voice.mjs"}) assertEquals(200, serve(ENGINE + asset));
    assertEquals(List.of("grant"), microphone("https://voice.example/"));

    bridge.request(1, "social/voice/join", new JSONObject().put("lobby", lobby).put("replace", false).toString());
    await(() -> {
      try {
        return evaluated().startsWith("window.nativeAudioResult(1,{\"ok\":true,\"value\":{\"self\":");
      } catch (Exception error) {
        throw new AssertionError(error);
      }
    });

    bridge.state("{\"active\":true,\"muted\":false,\"deafened\":false,\"message\":\"En llamada · solo vos\"}");
    shadowOf(Looper.getMainLooper()).idle();
    var call = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(911);
    assertEquals("Brisa Studio · llamada", call.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Silenciar", call.actions[1].title.toString());
    assertEquals("Salir", call.actions[2].title.toString());

    service.withIntent(new Intent(app, LobbyOverlayService.class).setAction("leave")).startCommand(0, 2);
    assertEquals("window.nativeVoice.stop()", evaluated());
    bridge.state("{\"active\":false,\"muted\":false,\"deafened\":false,\"message\":\"Fuera de llamada\"}");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNull(engine());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void bridgeRefusesWhatTheEngineMayNotDo() throws Exception {
    assertEquals(403, serve(ENGINE + "index.html?x=1"));
    assertEquals(403, serve("https://voice.example/other.js"));
    bridge.request(2, "social/lobby", null);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(evaluated(), evaluated().startsWith("window.nativeAudioResult(2,{\"ok\":false,\"value\":null,\"message\":\"Solicitud de audio inválida.\",\"status\":400}"));
    bridge.request(3, "social/voice/signal", "x".repeat(16_385));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(evaluated().startsWith("window.nativeAudioResult(3,{\"ok\":false"));

    assertEquals(List.of("deny"), microphone("https://evil.example"));
    bridge.state("{\"active\":true,\"message\":\"En llamada · solo vos\"}");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("deny"), microphone("https://voice.example"));
  }

  @Test
  public void leaveClosesACallTheEngineKeepsButNotARejoin() throws Exception {
    bridge.state("{\"active\":true,\"message\":\"En llamada · solo vos\"}");
    service.withIntent(new Intent(app, LobbyOverlayService.class).setAction("leave")).startCommand(0, 2);
    bridge.state("{\"active\":false,\"message\":\"Fuera de llamada\"}");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    LobbyOverlayService.join(app, lobby, false);
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
    assertTrue(evaluated().startsWith("window.nativeVoice.start("));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNotNull(engine());

    bridge.state("{\"active\":true,\"message\":\"En llamada · solo vos\"}");
    service.withIntent(new Intent(app, LobbyOverlayService.class).setAction("leave")).startCommand(0, 4);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertNull(engine());
    assertFalse(LobbyOverlayService.voiceActive());
  }

  @Test
  public void refusedJoinStillGoesForeground() throws Exception {
    service.destroy();
    new NativeApi(app).clear();
    LobbyOverlayService.join(app, lobby, false);
    service = Robolectric.buildService(LobbyOverlayService.class, shadowOf(app).getNextStartedService())
        .create().startCommand(0, 1);
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertEquals("Conectá tu Brisa ID para hablar.", LobbyOverlayService.voiceMessage());
  }
}
