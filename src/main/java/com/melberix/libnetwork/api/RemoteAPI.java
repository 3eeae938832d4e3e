/*
 * Retrofit interface for the version-check endpoint; the Continuation parameter makes checkVersion
 * a Kotlin suspending call.
 */
package com.melberix.libnetwork.api;

import com.melberix.libnetwork.api.entity.CheckVersionPayload;

import kotlin.coroutines.Continuation;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public abstract interface RemoteAPI
{
  /**
   * Retrofit leaves any null query value out of the request URL.
   */
  @Headers({"Content-Type: application/json"})
  @GET("api/system/coll/system/checkVersion")
  public abstract Object checkVersion(@Query("packageId") String packageId, @Query("appVerNo") String appVerNo, @Query("webVerNo") String webVerNo, Continuation<? super CommonRes<CheckVersionPayload>> continuation);
}
