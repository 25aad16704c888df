/*
 * Stand-in for the maker's framework interface com.fs.dev.post.SubPostTemplate, which no registry
 * serves: a poster that a program runs as one of its steps (the program's getPosters).
 */
package com.fs.dev.post;

public interface SubPostTemplate extends PostTemplate {
}
