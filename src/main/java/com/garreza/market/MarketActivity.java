/*
 * Opens the launcher only at intent URIs that NativeApi.allowedGameUri accepts, and otherwise at
 * the hub page tagged as an Android-native source.
 */
package com.garreza.market;

import android.content.Intent;
import android.net.Uri;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

public final class MarketActivity extends LauncherActivity {
  @Override
  protected Uri getLaunchingUrl() {
    var candidate = getIntent().getData();
    return NativeApi.allowedGameUri(candidate)
        ? candidate
        : Uri.parse(NativeApi.HUB + "/?source=android-native");
  }

  @Override
  protected Uri getUrlForIntent(Intent intent) {
    var candidate = intent.getData();
    // A rejected or missing URI yields null here, not the hub fallback.
    return NativeApi.allowedGameUri(candidate) ? candidate : null;
  }
}
