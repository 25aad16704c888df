/*
 * Stand-in for the maker's framework interface com.fs.dev.post.PostDataInterface, which no
 * registry serves: one item of data that a multi-threaded post hands to a thread, known by its key.
 */
package com.fs.dev.post;

public interface PostDataInterface {
    /** The key of the item, such as the account it posts. */
    String getKeyable();

    /** Reads the item back from the text its toString wrote (a failure file keeps one a line). */
    void parse(String text) throws Exception;
}
