package com.fs.dev.smart.db;

/**
 * A trade confirmation of the history: table htrc, which holds the rows of jtrc once they are
 * posted.
 */
public class HTRCContent extends JTRCContent {
    @Override
    public String getTableName() {
        return "htrc";
    }
}
