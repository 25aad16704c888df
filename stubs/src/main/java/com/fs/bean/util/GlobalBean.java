/*
 * Stand-in for the maker's framework class com.fs.bean.util.GlobalBean, which no registry
 * serves: the user, branch and program that a run works for.
 */
package com.fs.bean.util;

public class GlobalBean implements java.io.Serializable {
    private String fsUser;
    private String fsBranch;
    private String fsProg;

    public String getFsUser() { return fsUser; }
    public void setFsUser(String fsUser) { this.fsUser = fsUser; }
    public String getFsBranch() { return fsBranch; }
    public void setFsBranch(String fsBranch) { this.fsBranch = fsBranch; }
    public String getFsProg() { return fsProg; }
    public void setFsProg(String fsProg) { this.fsProg = fsProg; }
}
