// Stand-in for Google Play services' sign-in (Identity API); see Identity and the README.
// The scopes a user has granted this app are kept in the app's private preferences. Scopes not
// granted yet give a result whose PendingIntent opens the consent screen; that screen answers with
// its own intent, which carries the scopes the user accepted. Every token is freshly random.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AuthorizationClient {
  static final String ACTION_CONSENT = "com.google.android.gms.auth.api.identity.CONSENT";
  static final String EXTRA_SCOPES = "scopes";
  private final Activity activity;

  AuthorizationClient(Activity activity) {
    this.activity = activity;
  }

  public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
    ArrayList<String> scopes = new ArrayList<>();
    for (Scope scope : request.getRequestedScopes()) scopes.add(scope.getScopeUri());
    if (granted().containsAll(scopes)) {
      // Here the task is already complete and the token is a random UUID. In Google Play services
      // the task completes later, with a token issued by Google.
      return Tasks.forResult(new AuthorizationResult(UUID.randomUUID().toString(), null));
    }
    Intent consent = new Intent(ACTION_CONSENT)
        .setPackage(activity.getPackageName())
        .putStringArrayListExtra(EXTRA_SCOPES, scopes);
    return Tasks.forResult(new AuthorizationResult(null, PendingIntent.getActivity(activity, 0,
        consent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
  }

  public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
    ArrayList<String> scopes = data == null ? null : data.getStringArrayListExtra(EXTRA_SCOPES);
    if (scopes == null) throw new ApiException(new Status(CommonStatusCodes.CANCELED));
    Set<String> granted = new HashSet<>(granted());
    granted.addAll(scopes);
    prefs().edit().putStringSet(EXTRA_SCOPES, granted).apply();
    return new AuthorizationResult(UUID.randomUUID().toString(), null);
  }

  private Set<String> granted() {
    return prefs().getStringSet(EXTRA_SCOPES, new HashSet<>());
  }

  private SharedPreferences prefs() {
    return activity.getSharedPreferences("gms_identity", Context.MODE_PRIVATE);
  }
}
