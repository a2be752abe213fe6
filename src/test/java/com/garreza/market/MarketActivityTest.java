package com.garreza.market;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {
  private static final String HUB = "https://hub.arcade.example/launcher/?source=android-native";

  // Delivers a VIEW link as Android does: the manifest picks the activity, which hands a URL on.
  private static Intent open(String link) throws Exception {
    var view = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    var info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
    assertEquals(MarketActivity.class.getName(), info.activityInfo.name);
    var activity = Robolectric.buildActivity(MarketActivity.class, view).create().get();
    var browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Intent.CATEGORY_APP_BROWSER, browser.getSelector().getCategories().iterator().next());
    return browser;
  }

  @Test
  public void allowedGameLinkOpensAsGiven() throws Exception {
    var link = "https://alpha.arcade.example/play/42?seat=2";
    assertEquals(link, open(link).getDataString());
  }

  @Test
  public void refusedLinksOpenTheHub() throws Exception {
    for (var link : new String[] {"https://hub.arcade.example:8443/x", "https://eve@beta.arcade.example/",
        "https://Alpha.arcade.example/"}) {
      assertEquals(link, HUB, open(link).getDataString());
    }
    // http and foreign hosts never match the filter; sent straight to the activity they open the hub.
    for (var link : new String[] {"http://alpha.arcade.example/", "https://arcade.example.evil/"}) {
      var view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
      var activity = Robolectric.buildActivity(MarketActivity.class, view).create().get();
      assertEquals(link, HUB, shadowOf(activity).getNextStartedActivity().getDataString());
    }
  }
}
