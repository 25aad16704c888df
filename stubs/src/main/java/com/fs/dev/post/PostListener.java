/*
 * Stand-in for the maker's framework interface com.fs.dev.post.PostListener, which no registry
 * serves: the work a post thread does for each item (or once, for a task).
 */
package com.fs.dev.post;

import java.util.EventListener;

public interface PostListener extends EventListener {
    void notifyPost(PostEvent e) throws Exception;
}
