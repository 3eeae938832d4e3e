/*
 * Singleton factory: createRequest is an instance method, so callers use INSTANCE.createRequest(),
 * which returns ApiRepositoryImpl's companion getInstance() result.
 */
package com.melberix.libnetwork.repo.net;

import com.melberix.libnetwork.repo.net.impl.ApiRepositoryImpl;

public final class RepositoryFactory
{
  public static final RepositoryFactory INSTANCE = new RepositoryFactory();

  private RepositoryFactory() {}

  public final ApiRepository createRequest()
  {
    return ApiRepositoryImpl.Companion.getInstance();
  }
}
