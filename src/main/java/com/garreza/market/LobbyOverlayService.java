/*
 * Runs a foreground service that owns an optional floating lobby bubble drawn over other apps and
 * a voice call carried by a WebView engine that is never shown on screen. The static helpers
 * command and join start the service with an action string, and onStartCommand dispatches each
 * action. The engine page is served from packaged assets through shouldInterceptRequest and talks
 * back through AudioBridge, whose callbacks hand their work to the main Handler so the service
 * fields are touched from one thread; engine HTTP calls run on the network pool and return through
 * respond. The static state JSON is the shared record of the call, read by voiceActive,
 * voiceMessage, the notification and the bubble. A call ends through the engine's state report or
 * a timed fallback, and both paths reach finishCall.
 */
package com.garreza.market;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Burbuja persistente del lobby y propietario nativo de la llamada de voz.
public final class LobbyOverlayService extends Service {
    /**
     * Only this origin, after a trailing slash is stripped, may be granted microphone capture in
     * onPermissionRequest.
     */
    private static final String VOICE_ORIGIN = "https://voice.example";
    /**
     * Prefix that shouldInterceptRequest matches exactly; only three full URLs under it are
     * served.
     */
    private static final String ENGINE = "https://voice.example/launcher/native-audio/";
    private static final String CHANNEL = "chavito_lobby";
    /**
     * Set in onCreate and cleared in onDestroy; command uses it to tell whether the service is
     * running.
     */
    private static volatile LobbyOverlayService instance;
    /**
     * Always replaced as a whole object, never edited in place: updateMessage copies and swaps, so
     * readers on other threads see one complete snapshot.
     */
    private static volatile JSONObject state = new JSONObject();
    /**
     * The no-argument Handler binds to the looper of the creating thread, and a Service is
     * constructed on the main thread, so posts here run on the UI thread.
     */
    private final Handler main = new Handler();
    /**
     * Runs engine HTTP requests, up to three at once; shut down in onDestroy.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    private WindowManager windows;
    private LinearLayout window;
    private WindowManager.LayoutParams layout;
    private SharedPreferences prefs;
    private WebView engine;
    private NativeApi api;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private TextView info;
    /**
     * Audio mode saved by prepareAudio and put back by releaseAudio.
     */
    private int previousMode;
    private boolean expanded = false;
    /**
     * Set only by AudioBridge.ready and cleared when the engine is destroyed; evaluate drops any
     * script while it is false.
     */
    private boolean engineReady = false;
    /**
     * True from an accepted join until the engine reports an active call, the call fails or it is
     * left; it keeps stopSelfIfUnused from stopping the service and is required to grant the
     * microphone.
     */
    private boolean joining = false;
    /**
     * Decides whether startForegroundTyped adds the microphone type, and is also required to grant
     * capture.
     */
    private boolean microphoneType = false;
    private boolean foreground = false;
    /**
     * Lobby id waiting for the engine; startEngineCall consumes it once and clears it.
     */
    private String pendingLobby;
    private boolean pendingReplace;
    // Si el motor no confirma la salida a tiempo, se cierra la llamada igualmente.
    private final Runnable leaveFallback = this::finishCall;

    /**
     * optBoolean returns false for a missing key, so an empty or reset state reads as no call.
     */
    public static boolean voiceActive() {
        return state.optBoolean("active");
    }

    public static String voiceMessage() {
        return state.optString("message", "Fuera de llamada");
    }

    /**
     * Both the overlay permission and the stored "enabled" flag are required.
     */
    static boolean bubbleEnabled(final Context context) {
        return Settings.canDrawOverlays(context)
                && context.getSharedPreferences("overlay", MODE_PRIVATE).getBoolean("enabled", false);
    }

    static void command(final Context context, final String action) {
        // With no running instance, every action except "show" is dropped, since mute, leave, hide
        // and the rest need a live service; for example "hide" here creates nothing.
        if (instance == null && !"show".equals(action)) return;
        final Intent intent = new Intent(context, LobbyOverlayService.class).setAction(action);
        // A "show" without overlay permission does not start the service at all.
        if (instance == null && "show".equals(action) && !Settings.canDrawOverlays(context)) return;
        if (instance == null && "show".equals(action)) {
            // startForegroundService obliges the service to call startForeground shortly, which
            // onStartCommand does through startForegroundTyped; a running instance only needs
            // startService.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    static void join(final Context context, final String lobbyId, final boolean replace) {
        // Without RECORD_AUDIO granted to the caller, the join is silently skipped.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return;
        context.startForegroundService(new Intent(context, LobbyOverlayService.class)
                .setAction("join").putExtra("lobby", lobbyId).putExtra("replace", replace));
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        prefs = getSharedPreferences("overlay", MODE_PRIVATE);
        api = new NativeApi(this);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Low importance keeps the ongoing notification from making sound.
        final NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Lobby y voz de Brisa Studio", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Restaurar u ocultar la burbuja y controlar una llamada que elegiste iniciar.");
        manager.createNotificationChannel(channel);
    }

    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is treated as "restoreService", which falls through to the last branch and
        // only redisplays the bubble when it is enabled and not hidden.
        final String action = intent == null ? "restoreService" : intent.getAction();
        try {
            if ("join".equals(action)) {
                // A second join while a call is active or still starting is ignored.
                if (voiceActive() || joining) return START_NOT_STICKY;
                // Started by startForegroundService, so it goes foreground before any refusal below.
                if (!foreground) startForegroundTyped();
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    updateMessage("Micrófono no habilitado.");
                    stopSelfIfUnused();
                    return START_NOT_STICKY;
                }
                pendingLobby = intent.getStringExtra("lobby");
                pendingReplace = intent.getBooleanExtra("replace", false);
                // The id must be 32 to 200 letters, digits, underscores or hyphens; a 31-character
                // id or one containing a space is rejected and the service stops if nothing else
                // keeps it.
                if (pendingLobby == null || !pendingLobby.matches("[A-Za-z0-9_-]{32,200}")) {
                    stopSelfIfUnused();
                    return START_NOT_STICKY;
                }
                api = new NativeApi(this);
                if (!api.signedIn()) {
                    updateMessage("Conectá tu Brisa ID para hablar.");
                    stopSelfIfUnused();
                    return START_NOT_STICKY;
                }
                // Set before the engine starts so onPermissionRequest can grant capture and
                // stopSelfIfUnused keeps the service alive.
                joining = true;
                // A new join keeps the last leave's fallback from closing it.
                main.removeCallbacks(leaveFallback);
                // The field must be set before startForegroundTyped, which reads it to add the
                // microphone type to the foreground declaration.
                microphoneType = true;
                startForegroundTyped();
                prepareAudio();
                createEngine();
                // If an engine is already ready the call starts now; otherwise AudioBridge.ready
                // starts it once the page loads.
                if (engineReady) startEngineCall();
                if (bubbleEnabled(this) && !prefs.getBoolean("hidden", false)) show();
                return START_NOT_STICKY;
            }
            // Every non-join action makes sure the service is in the foreground before touching
            // windows or the notification.
            if (!foreground) startForegroundTyped();
            if ("show".equals(action)) {
                prefs.edit().putBoolean("enabled", true).putBoolean("hidden", false).apply();
                show();
            } else if ("hide".equals(action)) {
                prefs.edit().putBoolean("hidden", true).apply();
                removeWindow();
            } else if ("disable".equals(action)) {
                prefs.edit().putBoolean("enabled", false).apply();
                removeWindow();
                stopSelfIfUnused();
            } else if ("mute".equals(action)) {
                evaluate("window.nativeVoice.mute()");
            } else if ("deafen".equals(action)) {
                evaluate("window.nativeVoice.deafen()");
            } else if ("leave".equals(action)) {
                leaveCall();
            } else if ("opacity".equals(action)) {
                if (layout != null && window != null) {
                    // Reapplies the clamped stored alpha to the existing window without rebuilding
                    // it.
                    layout.alpha = opacity();
                    windows.updateViewLayout(window, layout);
                }
            } else if (bubbleEnabled(this) && !prefs.getBoolean("hidden", false)) {
                // Restauración u otra acción: solo muestra la burbuja si está habilitada y no oculta.
                show();
            }
            // Refreshes the notification so its text and buttons match the action just handled.
            updateNotification();
        } catch (final SecurityException denied) {
            // Raised when the platform refuses a window or foreground type; the window is dropped
            // and the service stops only when no call is active.
            updateMessage("Android no habilitó el permiso. Abrí Brisa Studio y volvé a intentarlo.");
            removeWindow();
            if (!voiceActive()) stopSelf();
        } catch (final Exception failed) {
            updateMessage("No se pudo abrir el lobby. Volvé a intentarlo desde la app.");
            if (!voiceActive()) stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void startForegroundTyped() {
        final Notification notification = notification();
        // On API 34+ the base type is special use, otherwise zero; for example on API 33 during a
        // call the type is just microphone, and on API 29 it stays zero.
        int type = Build.VERSION.SDK_INT >= 34
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        if (microphoneType && Build.VERSION.SDK_INT >= 30) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        // Reusing id 911 makes each call replace the same notification instead of adding one.
        if (Build.VERSION.SDK_INT >= 29) startForeground(911, notification, type);
        else startForeground(911, notification);
        foreground = true;
    }

    private PendingIntent activity(final String target, final int code) {
        // Extras are not part of PendingIntent identity, so distinct request codes (11 for
        // "lobby", 12 for "restore") keep the two targets from overwriting each other under
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(this, code,
                new Intent(this, NativeHomeActivity.class).putExtra("nativeAction", target)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent control(final String action, final int code) {
        // Each service action gets its own request code, 13 to 15, for the same reason as in
        // activity.
        return PendingIntent.getService(this, code,
                new Intent(this, LobbyOverlayService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notification() {
        // An active call shows mute and leave actions; otherwise a disable action, with text that
        // depends on whether the bubble is hidden.
        final boolean active = voiceActive();
        final Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(active ? "Brisa Studio · llamada" : "Brisa Studio · lobby")
                .setContentText(active ? voiceMessage() : prefs.getBoolean("hidden", false)
                        ? "Burbuja oculta. Tocá Restaurar para mostrarla."
                        : "Arrastrá la burbuja o tocá para abrir sus controles.")
                .setContentIntent(activity("lobby", 11))
                .setOngoing(true).setOnlyAlertOnce(true)
                .setCategory(active ? Notification.CATEGORY_CALL : Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null, "Restaurar", activity("restore", 12)).build());
        if (active) {
            builder.addAction(new Notification.Action.Builder(null,
                    state.optBoolean("muted") ? "Activar mic" : "Silenciar",
                    control("mute", 13)).build());
            builder.addAction(new Notification.Action.Builder(null, "Salir", control("leave", 14)).build());
        } else {
            builder.addAction(new Notification.Action.Builder(null, "Desactivar", control("disable", 15)).build());
        }
        return builder.build();
    }

    private void updateNotification() {
        // Before startForeground has run there is no notification to replace.
        if (!foreground) return;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(911, notification());
    }

    private int dp(final float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private float opacity() {
        // The stored alpha is clamped to 0.35 to 0.80, default 0.55; a stored 0.9 becomes 0.80 and
        // 0.1 becomes 0.35.
        return Math.max(0.35f, Math.min(0.80f, prefs.getFloat("alpha", 0.55f)));
    }

    // Área de pantalla sin barras del sistema ni recortes.
    private Rect safeBounds() {
        // On API 30+ the window bounds are shrunk by system bar and cutout insets, ignoring
        // whether the bars are currently visible.
        if (Build.VERSION.SDK_INT >= 30) {
            final WindowMetrics metrics = windows.getCurrentWindowMetrics();
            final Rect bounds = new Rect(metrics.getBounds());
            final Insets cut = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            bounds.left += cut.left;
            bounds.top += cut.top;
            bounds.right -= cut.right;
            bounds.bottom -= cut.bottom;
            return bounds;
        }
        final DisplayMetrics metrics = new DisplayMetrics();
        windows.getDefaultDisplay().getMetrics(metrics);
        // Older versions use the full display minus a fixed 24 dp at top and bottom.
        return new Rect(0, dp(24), metrics.widthPixels, metrics.heightPixels - dp(24));
    }

    private void clamp() {
        if (layout == null) return;
        final Rect bounds = safeBounds();
        final int width = layout.width;
        final int height = layout.height;
        // Keeps the whole window inside the bounds: with bounds 0 to 1080 and width 156 px, x is
        // limited to 0 to 924; if the window is wider than the bounds, the outer max puts it at
        // the left edge.
        layout.x = Math.max(bounds.left, Math.min(bounds.right - width, layout.x));
        layout.y = Math.max(bounds.top, Math.min(bounds.bottom - height, layout.y));
    }

    private void position() {
        final Rect bounds = safeBounds();
        final int compact = dp(52);
        // Collapsed is a 52 dp square, expanded 232 by 264 dp.
        final int width = expanded ? dp(232) : compact;
        final int height = expanded ? dp(264) : compact;
        layout = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        // Turns off the window manager's inset fitting, since the coordinates already come from
        // safeBounds.
        if (Build.VERSION.SDK_INT >= 30) layout.setFitInsetsTypes(0);
        layout.alpha = opacity();
        layout.setTitle("BrisaNativeLobby");
        // Stored x and y are fractions of the free travel, not pixels: with x 0.96, a 1080 px
        // bound and a 156 px window, x = 0 + round(0.96 × 924) = 887; this survives rotation and
        // size changes.
        layout.x = bounds.left + Math.round(prefs.getFloat("x", 0.96f) * Math.max(0, bounds.width() - width));
        layout.y = bounds.top + Math.round(prefs.getFloat("y", 0.18f) * Math.max(0, bounds.height() - height));
        // Mantiene la burbuja dentro del área segura.
        clamp();
    }

    private void savePosition() {
        final Rect bounds = safeBounds();
        prefs.edit()
                .putFloat("x", (layout.x - bounds.left) / (float) Math.max(1, bounds.width() - layout.width))
                .putFloat("y", (layout.y - bounds.top) / (float) Math.max(1, bounds.height() - layout.height))
                .apply();
    }

    private GradientDrawable shape() {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(10, 22, 34));
        drawable.setCornerRadius(dp(expanded ? 16 : 26));
        drawable.setStroke(dp(1), Color.rgb(187, 235, 90));
        return drawable;
    }

    private Button button(final String text, final Runnable action) {
        final Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(13);
        button.setTextColor(Color.rgb(226, 248, 198));
        button.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(29, 43, 52)));
        button.setPadding(dp(5), 0, dp(5), 0);
        button.setMinHeight(dp(44));
        // The Runnable runs on each click; buttons in the panel route through command so actions
        // take the same path as notification actions.
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void show() {
        if (!Settings.canDrawOverlays(this)) return;
        // The whole window is rebuilt on every call; removing the old view first prevents two
        // bubbles on screen.
        removeWindow();
        // Must run before the views are built so layout matches the current expanded size.
        position();
        window = new LinearLayout(this);
        window.setOrientation(LinearLayout.VERTICAL);
        window.setBackground(shape());
        window.setPadding(dp(expanded ? 8 : 0), 0, dp(expanded ? 8 : 0), 0);

        final TextView head = new TextView(this);
        head.setGravity(Gravity.CENTER);
        head.setText(expanded ? "BRISA / LOBBY  ↕" : "BS");
        head.setTextSize(expanded ? 13 : 17);
        head.setTypeface(null, Typeface.BOLD);
        head.setTextColor(Color.rgb(219, 255, 109));
        head.setContentDescription("Burbuja Brisa Studio. Arrastrá para mover; tocá para abrir o reducir.");
        window.addView(head, new LinearLayout.LayoutParams(-1, dp(52)));
        // Only the header is draggable; a tap on it toggles between the bubble and the panel.
        attachDrag(head);

        if (expanded) {
            // Kept in a field so updateMessage and state can refresh the text while the panel is
            // open.
            info = new TextView(this);
            info.setText(voiceMessage());
            info.setTextColor(Color.rgb(227, 237, 246));
            info.setTextSize(12);
            info.setMaxLines(2);
            info.setGravity(Gravity.CENTER);
            window.addView(info, new LinearLayout.LayoutParams(-1, dp(40)));

            final LinearLayout row = new LinearLayout(this);
            // The label is read from the current state, so a fresh show is needed to change it
            // after a mute.
            row.addView(button(state.optBoolean("muted") ? "Activar mic" : "Silenciar",
                    () -> command(this, "mute")), new LinearLayout.LayoutParams(0, dp(48), 1));
            row.addView(button("Salir voz", () -> command(this, "leave")), new LinearLayout.LayoutParams(0, dp(48), 1));
            window.addView(row);
            window.addView(button("Amigos y lobby", () -> openHome("lobby")),
                    new LinearLayout.LayoutParams(-1, dp(48)));
            final LinearLayout row2 = new LinearLayout(this);
            row2.addView(button("Ocultar", () -> command(this, "hide")), new LinearLayout.LayoutParams(0, dp(48), 1));
            row2.addView(button("Ajustes", () -> openHome("settings")), new LinearLayout.LayoutParams(0, dp(48), 1));
            window.addView(row2);
        }

        // Fails with an exception if overlay permission is lost; onStartCommand's catch handles
        // it.
        windows.addView(window, layout);
        updateNotification();
    }

    private void attachDrag(final View handle) {
        // Drag state lives in the listener and is reset on each ACTION_DOWN.
        handle.setOnTouchListener(new View.OnTouchListener() {
            float startX;
            float startY;
            int originX;
            int originY;
            boolean moving;

            @Override public boolean onTouch(final View view, final MotionEvent event) {
                // Touches on a window whose layout is gone are consumed and ignored.
                if (layout == null) return true;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX();
                        startY = event.getRawY();
                        // Moves are applied relative to the window's position at touch down, not
                        // added up per event.
                        originX = layout.x;
                        originY = layout.y;
                        moving = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        final float dx = event.getRawX() - startX;
                        final float dy = event.getRawY() - startY;
                        // Once movement passes the platform touch slop, the gesture counts as a
                        // drag for the rest of it, even if the finger returns.
                        if (Math.hypot(dx, dy) > ViewConfiguration.get(LobbyOverlayService.this).getScaledTouchSlop()) moving = true;
                        if (moving) {
                            layout.x = originX + Math.round(dx);
                            layout.y = originY + Math.round(dy);
                            clamp();
                            windows.updateViewLayout(window, layout);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Saved on every release, including taps, before show rebuilds the window
                        // from the saved fractions.
                        savePosition();
                        if (!moving) {
                            // A tap without drag flips the mode, and show rebuilds the window at
                            // the new size.
                            expanded = !expanded;
                            show();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled drag still keeps the position it reached.
                        if (moving) savePosition();
                        return true;
                    default: return true;
                }
            }
        });
    }

    private void openHome(final String target) {
        startActivity(new Intent(this, NativeHomeActivity.class).putExtra("nativeAction", target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // The panel collapses so the bubble does not cover the activity just opened.
        expanded = false;
        show();
    }

    private void removeWindow() {
        // Cleared first so later message updates never write to a view that has left the screen.
        info = null;
        if (window == null) return;
        try { windows.removeView(window); }
        catch (final IllegalArgumentException ignored) {}
        window = null;
    }

    @Override public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or size change alters the safe bounds, so an open window is collapsed and
        // rebuilt from its saved fractions.
        if (window != null) { expanded = false; show(); }
    }

    private void prepareAudio() {
        // Saved before switching to communication mode so releaseAudio can put it back.
        previousMode = audio.getMode();
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(change -> {
                    // Losing focus only updates the message; the call keeps running.
                    if (change == AudioManager.AUDIOFOCUS_LOSS) {
                        updateMessage("El audio cambió de aplicación. Abrí el lobby para revisar tu llamada.");
                    }
                })
                .build();
        audio.requestAudioFocus(focus);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private void releaseAudio() {
        // Returns early when focus is null, so later calls after the first release do nothing.
        if (focus == null) return;
        audio.abandonAudioFocusRequest(focus);
        focus = null;
        audio.setMode(previousMode);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createEngine() {
        // Only one engine exists; finishCall and onDestroy destroy it and null the field so a
        // later join makes a new one.
        if (engine != null) return;
        engine = new WebView(this);
        // El motor solo produce audio; su View nunca se agrega a ninguna ventana.
        engine.setVisibility(View.VISIBLE);
        engine.getSettings().setJavaScriptEnabled(true);
        engine.getSettings().setDomStorageEnabled(false);
        engine.getSettings().setAllowFileAccess(false);
        engine.getSettings().setAllowContentAccess(false);
        engine.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        engine.getSettings().setMediaPlaybackRequiresUserGesture(false);
        engine.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        engine.getSettings().setSupportMultipleWindows(false);
        // The page calls back into AudioBridge under this name.
        engine.addJavascriptInterface(new AudioBridge(), "ChavitoNativeAudio");
        engine.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Every navigation is refused, so the page can never leave its own document.
                return true;
            }

            @Override public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                // Solo se sirven los recursos empaquetados del motor; todo lo demás se bloquea.
                final String raw = request.getUrl().toString();
                // Only three exact URLs map to asset files; anything else, including the same path
                // with a query string, gets an empty 403.
                final String name = raw.equals(ENGINE + "index.html") ? "native-audio.html"
                        : raw.equals(ENGINE + "voice.mjs") ? "voice.mjs"
                        : raw.equals(ENGINE + "native-audio.mjs") ? "native-audio.mjs" : null;
                try {
                    if (name == null) return new WebResourceResponse("text/plain", "UTF-8",
                            403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                    final Map<String, String> headers = new HashMap<>();
                    // The served page may load scripts only from itself, may not open network
                    // connections and may play media only from blob URLs; network access goes
                    // through AudioBridge.request instead.
                    headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; "
                            + "connect-src 'none'; media-src blob:; base-uri 'none'; "
                            + "form-action 'none'; frame-src 'none'");
                    headers.put("X-Content-Type-Options", "nosniff");
                    // The type follows the asset name: the .html file is served as HTML, the two
                    // .mjs files as JavaScript.
                    return new WebResourceResponse(name.endsWith("html") ? "text/html" : "text/javascript",
                            "UTF-8", 200, "OK", headers, getAssets().open(name));
                } catch (final Exception ignored) {
                    // A missing or unreadable asset yields an empty 500 instead of an exception.
                    return new WebResourceResponse("text/plain", "UTF-8", 500,
                            "Unavailable", Collections.emptyMap(),
                            new ByteArrayInputStream(new byte[0]));
                }
            }
        });
        engine.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(final PermissionRequest request) {
                // Puede llegar fuera del hilo UI; todo el estado del servicio vive en main.
                main.post(() -> {
                    boolean mic = false;
                    for (String item : request.getResources()) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(item)) mic = true;
                    final String origin = request.getOrigin().toString().replaceAll("/$", "");
                    // Capture is granted only while joining with the microphone type, with
                    // RECORD_AUDIO held, from the voice origin and only when audio capture was
                    // requested; only audio is granted even if more was asked for.
                    if (microphoneType && joining
                            && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED
                            && VOICE_ORIGIN.equals(origin) && mic) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else request.deny();
                });
            }
        });
        // Loading starts asynchronously; the page signals AudioBridge.ready when it can take
        // commands.
        engine.loadUrl(ENGINE + "index.html");
    }

    private void startEngineCall() {
        // Called both from join and from ready; clearing pendingLobby afterwards means whichever
        // runs second does nothing.
        if (pendingLobby == null) return;
        // JSONObject.quote turns the id into a quoted, escaped script string; with replace false
        // the script ends in "{replace:false})" followed by the error handler.
        evaluate("window.nativeVoice.start(" + JSONObject.quote(pendingLobby)
                + ",{replace:" + pendingReplace + "}).catch(window.nativeVoiceError)");
        pendingLobby = null;
    }

    private void evaluate(final String code) {
        // Code sent before the engine reports ready is dropped, not queued, so a mute at that
        // point has no effect.
        if (engine != null && engineReady) engine.evaluateJavascript(code, null);
    }

    private void leaveCall() {
        pendingLobby = null;
        joining = false;
        // With no ready engine the call is closed at once; otherwise the engine is asked to stop
        // and its state report should finish it.
        if (engine == null || !engineReady) finishCall(); else evaluate("window.nativeVoice.stop()");
        // The fallback is posted in both cases and runs finishCall after 1.6 s unless a new join
        // removes it first.
        main.postDelayed(leaveFallback, 1_600L);
    }

    private void finishCall() {
        joining = false;
        microphoneType = false;
        // Audio is released before the foreground is declared again so the new declaration drops
        // the microphone type with nothing still capturing.
        releaseAudio();
        if (engine != null) {
            engine.removeJavascriptInterface("ChavitoNativeAudio");
            engine.stopLoading();
            engine.destroy();
            engine = null;
            engineReady = false;
        }
        // State is rebuilt with active false and the out-of-call message, so voiceActive reads
        // false from here on.
        state = NativeHomeActivity.json("active", false, "message", "Fuera de llamada");
        // Vuelve a declarar el primer plano, ya sin el tipo micrófono.
        if (foreground) startForegroundTyped();
        updateNotification();
        // An open panel is rebuilt so its message and mute label match the ended call.
        if (window != null && expanded) show();
        stopSelfIfUnused();
    }

    private void stopSelfIfUnused() {
        // The service stops only when the bubble is disabled, no call is active and no join is in
        // progress.
        if (!prefs.getBoolean("enabled", false) && !voiceActive() && !joining) stopSelf();
    }

    private void updateMessage(final String message) {
        try {
            // The copy goes through toString so other threads holding the old object never see it
            // change; if copying fails, state stays as it was but the view and notification still
            // update.
            final JSONObject next = new JSONObject(state.toString());
            next.put("message", message);
            state = next;
        } catch (final Exception ignored) {}
        if (info != null) info.setText(message);
        updateNotification();
    }

    @Override public void onDestroy() {
        // The engine is asked to stop before it is destroyed below; the script is queued before
        // destroy runs.
        if (engine != null && engineReady) evaluate("window.nativeVoice.stop()");
        removeWindow();
        releaseAudio();
        if (engine != null) {
            engine.removeJavascriptInterface("ChavitoNativeAudio");
            engine.destroy();
            engine = null;
        }
        network.shutdown();
        // Removes the pending leave fallback and any delayed finishCall or posted bridge work so
        // none run on the destroyed service.
        main.removeCallbacksAndMessages(null);
        // Cleared so command no longer sends actions to this instance.
        instance = null;
        state = NativeHomeActivity.json("active", false, "message", "Fuera de llamada");
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Methods marked JavascriptInterface are called on a WebView background thread, not the UI
     * thread, so each one either posts to main or works only with its own arguments.
     */
    final class AudioBridge {
        @JavascriptInterface public void ready() {
            // Marks the engine ready and starts any call that was waiting for it.
            main.post(() -> { engineReady = true; startEngineCall(); });
        }

        @JavascriptInterface public void failed() {
            main.post(() -> {
                // A failed start clears the join, frees audio and drops the microphone type, but
                // leaves the engine in place.
                joining = false;
                microphoneType = false;
                releaseAudio();
                if (foreground) startForegroundTyped();
                updateNotification();
            });
        }

        @JavascriptInterface public void state(final String value) {
            // Reports over 32768 characters are ignored.
            if (value == null || value.length() > 32_768) return;
            main.post(() -> {
                try {
                    final JSONObject parsed = new JSONObject(value);
                    final boolean wasActive = state.optBoolean("active");
                    state = parsed;
                    // An active report ends the joining phase.
                    if (parsed.optBoolean("active")) joining = false;
                    if (info != null) info.setText(voiceMessage());
                    updateNotification();
                    // When a report turns an active call inactive, finishCall runs 1 s later
                    // unless a call is active again or a new join has started.
                    if (wasActive && !parsed.optBoolean("active")) {
                        main.postDelayed(() -> {
                            if (!voiceActive() && !joining) finishCall();
                        }, 1_000L);
                    }
                } catch (final Exception ignored) {}
            });
        }

        @JavascriptInterface public void request(final int id, final String path, final String body) {
            // The path must be one of six voice endpoints with an optional simple query, so
            // "social/voice/poll?since=5" passes and "social/voice/../x" does not; a negative id
            // or a body over 16384 characters is also refused with a 400.
            if (id < 0 || path == null || !path.matches("social/voice/(?:join|leave|signal|heartbeat|poll|ice)(?:\\?[A-Za-z0-9_=%&.-]+)?")
                    || (body != null && body.length() > 16_384)) {
                respond(id, null, new NativeApi.ApiError(400, "Solicitud de audio inválida."));
                return;
            }
            network.execute(() -> {
                try {
                    // A missing body or the text "null" is sent as no payload.
                    final JSONObject payload = body == null || "null".equals(body) ? null : new JSONObject(body);
                    respond(id, api.request(path, payload), null);
                } catch (final Exception failed) {
                    respond(id, null, failed);
                }
            });
        }

        private void respond(final int id, final JSONObject value, final Exception error) {
            main.post(() -> {
                // A result that arrives after the engine was destroyed is dropped.
                if (engine == null) return;
                // status is the ApiError status, or 0 for any other failure, and message is empty
                // on success.
                final JSONObject payload = NativeHomeActivity.json("ok", error == null,
                        "value", value == null ? JSONObject.NULL : value,
                        "message", error == null ? "" : error.getMessage(),
                        "status", error instanceof NativeApi.ApiError ? ((NativeApi.ApiError) error).status : 0);
                evaluate("window.nativeAudioResult(" + id + "," + payload + ")");
            });
        }
    }
}
