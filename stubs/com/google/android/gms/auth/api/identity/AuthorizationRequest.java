// Stand-in for Google Play services' sign-in (Identity API); see Identity and the README.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
  private final List<Scope> requestedScopes;

  private AuthorizationRequest(List<Scope> requestedScopes) {
    this.requestedScopes = requestedScopes;
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<Scope> getRequestedScopes() {
    return requestedScopes;
  }

  public static final class Builder {
    private List<Scope> requestedScopes;

    /**
     * Takes null or empty lists unchecked; Play services rejects both with an exception.
     */
    public Builder setRequestedScopes(List<Scope> requestedScopes) {
      this.requestedScopes = requestedScopes;
      return this;
    }

    public AuthorizationRequest build() {
      return new AuthorizationRequest(requestedScopes);
    }
  }
}
