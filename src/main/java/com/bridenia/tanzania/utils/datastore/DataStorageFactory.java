/*
 * Returns the SDMDataStorageImpl supplied by its companion's getInstance; callers need no factory
 * instance.
 */
package com.bridenia.tanzania.utils.datastore;

public final class DataStorageFactory
{
  public static final DataStorageFactory INSTANCE = new DataStorageFactory();

  public static final SDMDataStorageImpl createDataStore()
  {
    return SDMDataStorageImpl.Companion.getInstance();
  }
}
