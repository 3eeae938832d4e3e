/*
 * Repository contract for the version check, taking the same three values as
 * RemoteAPI.checkVersion and suspending until a CommonRes is produced.
 */
package com.melberix.libnetwork.repo.net;

import com.melberix.libnetwork.api.CommonRes;
import com.melberix.libnetwork.api.entity.CheckVersionPayload;

import kotlin.coroutines.Continuation;

public abstract interface ApiRepository
{
  public abstract Object sendCheckVersionRequest(String packageId, String appVerNo, String webVerNo, Continuation<? super CommonRes<CheckVersionPayload>> continuation);
}
