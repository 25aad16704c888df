package com.fs.sba.template;

/**
 * The base of the posting programs that post item by item on threads; all it does stands in
 * JMultiPoster.
 */
public class SBAMultiPost extends JMultiPoster {
    public SBAMultiPost() {
    }

    public SBAMultiPost(String name) {
        super(name);
    }
}
