/*
 * Stand-in for the maker's framework class com.fs.dev.post.PostEvent, which no registry serves:
 * what a listener gets, the thread that runs it (the source) and the item to post.
 */
package com.fs.dev.post;

import java.util.EventObject;

public class PostEvent extends EventObject {
    private final transient PostDataInterface data;

    public PostEvent(Object source, PostDataInterface data) {
        super(source);
        this.data = data;
    }

    /** The item to post; null for a task, which runs once. */
    public PostDataInterface getDataInterface() {
        return data;
    }
}
