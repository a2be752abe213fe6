// The start, in place of a phone: boots the app under Robolectric with the hub and keystore
// stand-ins, launches com.garreza.market's launcher activity and prints what its screen shows.
// With -Dlink=URL it delivers that VIEW link instead and prints the URL handed to the browser.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void boot() throws Exception {
    Hub.start();
    AndroidKeyStore.install();
    var app = RuntimeEnvironment.getApplication();
    var link = System.getProperty("link", "");
    var intent = link.isEmpty()
        ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(app.getPackageName());
    var resolved = app.getPackageManager().resolveActivity(intent, 0);
    if (resolved == null) {
      System.out.println("La app no abre " + link + ": queda para el navegador.");
      return;
    }
    var target = resolved.activityInfo.name;
    var activity = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    if (link.isEmpty()) {
      System.out.println("== " + app.getString(app.getApplicationInfo().labelRes) + " ==");
      print(activity.getWindow().getDecorView());
    } else {
      System.out.println(target + " -> navegador: " + shadowOf(activity).getNextStartedActivity().getDataString());
    }
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof CompoundButton box) {
      System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
    } else if (view instanceof Button button) {
      System.out.println("[ " + button.getText() + " ]");
    } else if (view instanceof TextView text && text.getText().length() > 0) {
      System.out.println(text.getText());
    } else if (view instanceof ViewGroup group) {
      for (var i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
  }
}
