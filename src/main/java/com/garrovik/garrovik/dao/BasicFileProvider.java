/*
 * Empty FileProvider subclass; all content-URI sharing comes from the inherited androidx
 * FileProvider.
 */
package com.garrovik.garrovik.dao;

import androidx.core.content.FileProvider;

public class BasicFileProvider extends FileProvider {
}
