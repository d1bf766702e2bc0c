package com.garrovik.garrovik.ufs.location;

import java.util.Objects;

/**
 * A hashtag found in captions; its text includes the leading '#'.
 */
public class Tag {
    private final String tag;

    public Tag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && Objects.equals(tag, ((Tag) o).tag);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        return tag;
    }
}
