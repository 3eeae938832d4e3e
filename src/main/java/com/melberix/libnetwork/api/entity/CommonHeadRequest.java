/*
 * Mutable holder for one auth token, which is null until setAuthToken is called.
 */
package com.melberix.libnetwork.api.entity;

public final class CommonHeadRequest
{
  private String authToken;

  public final String getAuthToken()
  {
    return authToken;
  }

  public final void setAuthToken(String authToken)
  {
    this.authToken = authToken;
  }
}
