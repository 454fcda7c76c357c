// Stand-in for Google Play services' sign-in (Identity API), which cannot run off a device with
// Play services. Only what CuentaGooglePlugin calls; see README.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
  private Identity() {}

  public static AuthorizationClient getAuthorizationClient(Activity activity) {
    return new AuthorizationClient(activity);
  }
}
