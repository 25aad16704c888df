/*
 * Stand-in for the maker's framework class com.fs.bean.ctrl.TemporaryTable, which no registry
 * serves: a work table of the session, described column by column and created on demand.
 */
package com.fs.bean.ctrl;

public class TemporaryTable {
    private final String name;

    public TemporaryTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
