// Stand-in for the Trusted Web Activity library's LauncherActivity, which no registry here serves:
// it hands the launching URL to a browser and finishes, without the library's TWA session.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    open(getLaunchingUrl());
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    var url = getUrlForIntent(intent);
    if (url != null) open(url);
  }

  protected Uri getLaunchingUrl() {
    // Intent data only, null when absent; the library falls back to the manifest's default URL
    // instead.
    return getIntent().getData();
  }

  protected Uri getUrlForIntent(Intent intent) {
    return null;
  }

  // The selector keeps the link away from this app's own VIEW filter: only a browser takes it.
  private void open(Uri url) {
    var browser = new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE);
    browser.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
    startActivity(browser);
  }
}
