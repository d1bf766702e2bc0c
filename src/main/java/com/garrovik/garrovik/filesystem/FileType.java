/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.garrovik.garrovik.filesystem;

public class FileType {
}
