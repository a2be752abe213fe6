package com.garreza.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import host.AndroidKeyStore;
import host.Hub;

@RunWith(RobolectricTestRunner.class)
public class NativeHomeActivityTest {
  private Application app;
  private ActivityController<NativeHomeActivity> home;
  private ServiceController<LobbyOverlayService> service;

  @Before
  public void start() throws Exception {
    AndroidKeyStore.install();
    Hub.start();
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void stop() {
    if (service != null) service.destroy();
  }

  static void await(BooleanSupplier done) throws Exception {
    var ok = done.getAsBoolean();
    for (var i = 0; i < 300 && !ok; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
      ok = done.getAsBoolean();
    }
    assertTrue(ok);
  }

  static View find(View root, String text) {
    if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
    if (root instanceof ViewGroup group) {
      for (var i = 0; i < group.getChildCount(); i++) {
        var found = find(group.getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private View screen(String text) {
    return find(home.get().getWindow().getDecorView(), text);
  }

  /** Signs in through the hub's device flow, as the screen's button does. */
  static void signIn(Context context, String name) throws Exception {
    var api = new NativeApi(context);
    var verifier = NativeApi.nonce();
    var start = api.request("device/start", new JSONObject().put("challenge", NativeApi.challenge(verifier)));
    NativeApiTest.approve(start.getString("url"), name);
    api.save(api.request("device/poll", new JSONObject().put("id", start.getString("id")).put("verifier", verifier)));
  }

  /** Runs the services that the app started, in one service as Android does. */
  private void runServices() {
    Intent next;
    while ((next = shadowOf(app).getNextStartedService()) != null) {
      if (service == null) service = Robolectric.buildService(LobbyOverlayService.class, next).create();
      service.withIntent(next).startCommand(0, 1);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<View> bubbles() {
    ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    return windows.getViews().stream().filter(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type
        == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).toList();
  }

  private void touch(View view, int action, float x, float y) {
    var event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    event.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
    view.dispatchTouchEvent(event);
  }

  @Test
  public void hubButtonOpensTheHub() {
    home = Robolectric.buildActivity(NativeHomeActivity.class).setup();
    screen("Abrir hub").performClick();
    var market = shadowOf(home.get()).getNextStartedActivity();
    assertEquals(MarketActivity.class.getName(), market.getComponent().getClassName());
    var browser = shadowOf(Robolectric.buildActivity(MarketActivity.class, market).create().get()).getNextStartedActivity();
    assertEquals("https://hub.arcade.example/launcher/?source=android-native", browser.getDataString());
  }

  @Test
  public void signInFromTheButton() throws Exception {
    home = Robolectric.buildActivity(NativeHomeActivity.class).setup();
    assertNotNull(screen("Conectá tu Brisa ID para ver el lobby y hablar."));
    screen("Conectar Brisa ID").performClick();
    Intent[] opened = new Intent[1];
    await(() -> (opened[0] = shadowOf(home.get()).getNextStartedActivity()) != null);
    assertEquals(MarketActivity.class.getName(), opened[0].getComponent().getClassName());
    var url = opened[0].getDataString();
    assertTrue(url, url.startsWith("https://hub.arcade.example/launcher/device?code="));
    assertNotNull(screen("Aprobá el código " + url.substring(url.indexOf('=') + 1) + " en el hub."));
    NativeApiTest.approve(url, "Bea");
    await(() -> screen("Conectado como Bea") != null);
    await(() -> screen("Unirse a la voz") != null);
    assertNull(new NativeApi(app).pending());
  }

  @Test
  public void signOut() throws Exception {
    signIn(app, "Ana");
    home = Robolectric.buildActivity(NativeHomeActivity.class).setup();
    screen("Cerrar sesión").performClick();
    await(() -> screen("Conectar Brisa ID") != null);
    assertFalse(new NativeApi(app).signedIn());
  }

  @Test
  public void bubbleTurnsOnHidesRestoresAndTurnsOff() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    home = Robolectric.buildActivity(NativeHomeActivity.class).setup();
    var toggle = (Switch) screen("Mostrar la burbuja del lobby");
    toggle.setChecked(true);
    runServices();
    assertEquals(1, bubbles().size());
    var notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Brisa Studio · lobby", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("lobby", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("nativeAction"));
    assertEquals("Desactivar", notification.actions[1].title.toString());

    var bar = (SeekBar) ((ViewGroup) toggle.getParent()).getChildAt(3);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45, true);
    runServices();
    assertEquals(0.80f, ((WindowManager.LayoutParams) bubbles().get(0).getLayoutParams()).alpha, 0.001f);

    LobbyOverlayService.command(app, "hide");
    runServices();
    assertTrue(bubbles().isEmpty());
    var restore = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(911).actions[0];
    assertEquals("Restaurar", restore.title.toString());
    home.newIntent(shadowOf(restore.actionIntent).getSavedIntent());
    runServices();
    assertEquals(1, bubbles().size());

    toggle.setChecked(false);
    runServices();
    assertTrue(bubbles().isEmpty());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void bubbleTapOpensControlsAndDragStoresItsPlace() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    LobbyOverlayService.command(app, "show");
    runServices();
    var head = find(bubbles().get(0), "BS");
    touch(head, MotionEvent.ACTION_DOWN, 10, 10);
    touch(head, MotionEvent.ACTION_UP, 10, 10);
    var bubble = bubbles().get(0);
    for (var control : new String[] {"Silenciar", "Salir voz", "Amigos y lobby", "Ocultar", "Ajustes"}) {
      assertNotNull(control, find(bubble, control));
    }
    find(bubble, "Ajustes").performClick();
    assertEquals("settings", shadowOf(service.get()).getNextStartedActivity().getStringExtra("nativeAction"));
    var prefs = app.getSharedPreferences("overlay", Context.MODE_PRIVATE);
    head = find(bubbles().get(0), "BS");
    touch(head, MotionEvent.ACTION_DOWN, 300, 300);
    touch(head, MotionEvent.ACTION_MOVE, 100, 500);
    touch(head, MotionEvent.ACTION_UP, 100, 500);
    assertNotEquals(0.96f, prefs.getFloat("x", 0.96f), 0.01f);
    assertNotEquals(0.18f, prefs.getFloat("y", 0.18f), 0.01f);
    assertEquals(1, bubbles().size());
  }

  @Test
  public void joiningFromTheLobbyReplacesAnotherDeviceOnlyWhenAgreed() throws Exception {
    signIn(app, "Cami");
    var other = new NativeApi(app);
    var lobby = other.request("social/lobby", null).getJSONObject("lobby").getString("id");
    other.request("social/voice/join", new JSONObject().put("lobby", lobby).put("replace", false));
    signIn(app, "Cami");
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    home = Robolectric.buildActivity(NativeHomeActivity.class).setup();
    await(() -> screen("Unirse a la voz") != null);
    screen("Unirse a la voz").performClick();
    assertNull(shadowOf(app).getNextStartedService());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    var join = shadowOf(app).getNextStartedService();
    assertEquals("join", join.getAction());
    assertEquals(lobby, join.getStringExtra("lobby"));
    assertTrue(join.getBooleanExtra("replace", false));
  }
}
