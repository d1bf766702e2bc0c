/*
 * Extends ApiShared and adds no members of its own.
 */
package com.garrovik.garrovik.compat;

public class ApiCompat extends ApiShared
{

}
