/*
 * Models a '/'-separated path below a fixed root string, where a trailing '/' marks a directory.
 * Segments, name, parent and directory form are all derived from the path string. These methods
 * return new instances. rename instead changes path in place and returns the same object.
 */
package com.garrovik.garrovik.ufs.location;

import java.util.ArrayList;
import java.util.List;

/**
 * A path below a root, with '/' separators; a trailing '/' marks a directory. Example: root ""
 * and path "Trips/2020/" is the directory 2020 inside Trips.
 */
public class RelativePath {
    public static final char SEPARATOR = '/';

    private final String root;
    /**
     * Not final, because rename rewrites it. Call getCopy first when the original must survive. It
     * may be null through any constructor, and every method handles that case.
     */
    private String path;

    public RelativePath(String path) {
        this("", path);
    }

    public RelativePath(RelativePath parent, String name) {
        // asDirectory ensures exactly one '/' before the name, e.g. parent "Trips" or "Trips/"
        // with name "2020" both give "Trips/2020". A name ending in '/' yields a directory.
        this(parent.root, parent.asDirectory().path + name);
    }

    protected RelativePath(String root, String path) {
        // A null root becomes "" so that getAbsolutePath never prints "null".
        this.root = root == null ? "" : root;
        this.path = path;
    }

    public String root() {
        return root;
    }

    public String path() {
        return path;
    }

    public String getAbsolutePath() {
        return root + (path == null ? "" : path);
    }

    /**
     * The non-empty segments of the path, e.g. "A//B/" gives [A, B].
     */
    public String[] array() {
        List<String> segments = new ArrayList<>();
        if (path != null) {
            // split drops trailing empty strings, but leading or doubled separators still produce
            // empty segments, hence the filter.
            for (String segment : path.split(String.valueOf(SEPARATOR))) {
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
        }
        return segments.toArray(new String[0]);
    }

    public int getArrayIndexOfName() {
        // Gives -1 when there are no segments, as for "" or "/".
        return array().length - 1;
    }

    public String getName() {
        String[] segments = array();
        return segments.length == 0 ? "" : segments[segments.length - 1];
    }

    public boolean isValid() {
        // Differs from isRoot: "/" is valid here yet isRoot, since it has no segments.
        return path != null && !path.isEmpty();
    }

    public boolean isRoot() {
        return path == null || array().length == 0;
    }

    public boolean isNotDefaultRoot() {
        // False only when both root and path are empty or null.
        return !getAbsolutePath().isEmpty();
    }

    public boolean isDirectory() {
        return path != null && path.endsWith(String.valueOf(SEPARATOR));
    }

    public boolean hasParent() {
        // Any separator counts, so the top-level directory "A/" reports true although getParent
        // gives "".
        return path != null && path.indexOf(SEPARATOR) >= 0;
    }

    public RelativePath getParent() {
        // The trailing '/' is dropped first so that a directory's own name is not mistaken for the
        // parent, e.g. "Trips/2020/" becomes "Trips/2020", the last '/' is at index 5, and the
        // parent is "Trips/". "photo.jpg" has no '/' and gives "".
        String withoutName = noTrailingSeparator();
        int index = withoutName.lastIndexOf(SEPARATOR);
        return new RelativePath(root, index < 0 ? "" : withoutName.substring(0, index + 1));
    }

    public boolean isDirectChildOf(RelativePath parent) {
        // Both sides drop the trailing '/' so "Trips" and "Trips/" match, e.g. "Trips/2020/" has
        // parent "Trips/", and compares "Trips" to "Trips".
        return parent != null && !isRoot()
                && getParent().noTrailingSeparator().equals(parent.noTrailingSeparator());
    }

    public RelativePath asDirectory() {
        // An empty path stays "" rather than becoming "/", so a root path is not turned into a
        // separator.
        if (path == null || path.isEmpty() || isDirectory()) {
            return new RelativePath(root, path == null ? "" : path);
        }
        return new RelativePath(root, path + SEPARATOR);
    }

    public String noTrailingSeparator() {
        if (path == null) {
            return "";
        }
        return isDirectory() ? path.substring(0, path.length() - 1) : path;
    }

    public RelativePath getCopy() {
        return new RelativePath(root, path);
    }

    /**
     * Replaces the last segment in place, keeping a trailing '/', and returns this.
     */
    public RelativePath rename(String name) {
        String parentPath = getParent().path;
        // The right side, including isDirectory, is evaluated on the old path before assignment,
        // e.g. "Trips/2020/" renamed to "2021" gives "Trips/" + "2021" + "/" = "Trips/2021/". A
        // root path becomes just the name.
        path = (isRoot() ? "" : parentPath) + name + (isDirectory() ? String.valueOf(SEPARATOR) : "");
        return this;
    }

    @Override
    public String toString() {
        return getAbsolutePath();
    }
}
