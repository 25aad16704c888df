/*
 * Stand-in for the maker's framework class com.fs.dev.post.PostDataAdapter, which no registry
 * serves: the base of the data items, ordered by their keys so that sets of them sort.
 */
package com.fs.dev.post;

import java.io.Serializable;

public abstract class PostDataAdapter implements PostDataInterface, Comparable<PostDataInterface>, Serializable {
    public int compareTo(PostDataInterface other) {
        String key = getKeyable();
        String otherKey = other == null ? null : other.getKeyable();
        if (key == null || otherKey == null) {
            return key == null ? (otherKey == null ? 0 : -1) : 1;
        }
        return key.compareTo(otherKey);
    }
}
