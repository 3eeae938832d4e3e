/*
 * Final class with no fields or methods; its instances carry no data.
 */
package com.bridenia.tanzania.model;

public final class EmptModel
{
}
