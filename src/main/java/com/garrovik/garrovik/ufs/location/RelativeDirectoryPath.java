/*
 * Builds a RelativePath whose relative and base folder strings are normalized to end in '/'.
 */
package com.garrovik.garrovik.ufs.location;

public class RelativeDirectoryPath extends RelativePath {

  // Both paths get a trailing '/' if they are non-empty and lack one
  public RelativeDirectoryPath(String relativeDirectoryPath, String absoluteApplicationFolderPath) {
    // Null and empty values pass through unchanged; "a/b" becomes "a/b/", while "a/b/" stays as it
    // is.
    super(
        relativeDirectoryPath==null
            ||relativeDirectoryPath.isEmpty()
            ||relativeDirectoryPath.charAt(relativeDirectoryPath.length() - 1) == '/'?
            relativeDirectoryPath:
            relativeDirectoryPath+"/",
        absoluteApplicationFolderPath==null
            ||absoluteApplicationFolderPath.isEmpty()
            ||absoluteApplicationFolderPath.charAt(absoluteApplicationFolderPath.length() - 1) == '/'?
            absoluteApplicationFolderPath:
            absoluteApplicationFolderPath+"/");
  }

}
