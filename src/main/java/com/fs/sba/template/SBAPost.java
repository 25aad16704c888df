package com.fs.sba.template;

/** The base of the posting programs; everything it does stands in JPoster. */
public class SBAPost extends JPoster {
    public SBAPost() {
    }

    public SBAPost(String name) {
        super(name);
    }

    /** The id under which the program marks the rows it writes. */
    public String getProgramid() {
        return getProgram();
    }
}
