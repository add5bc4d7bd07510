// Stand-in for an obfuscated helper of the androidx library that no registry serves under this
// name. It does what NotifyService asks of it: start a service as a foreground service.
package androidx.core.view.accessibility;

import android.content.Context;
import android.content.Intent;

public final class a_2 {
  private a_2() {}

  /** Starts the service that the intent names as a foreground service (Android 8 and later). */
  public static void k(Context context, Intent intent) {
    context.startForegroundService(intent);
  }
}
