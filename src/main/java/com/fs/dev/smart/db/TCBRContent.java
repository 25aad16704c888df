/*
 * Holds one tcbr row: a reference type and six rule strings, all readable through getters and none
 * settable through this class. getTableName is overridden and getKeys is not.
 */
package com.fs.dev.smart.db;

/** A row of the table tcbr. */
public class TCBRContent extends TableContent {
    private String cbreftype;
    /**
     * Each rule is a raw string, and the class does not parse or check it.
     */
    private String imgrule;
    private String advrule;
    private String cashrule;
    private String availrule;
    private String margrule;
    private String availmargrule;

    @Override
    public String getTableName() {
        return "tcbr";
    }

    public String getCbreftype() {
        return cbreftype;
    }

    public String getImgrule() {
        return imgrule;
    }

    public String getAdvrule() {
        return advrule;
    }

    public String getCashrule() {
        return cashrule;
    }

    public String getAvailrule() {
        return availrule;
    }

    public String getMargrule() {
        return margrule;
    }

    public String getAvailmargrule() {
        return availmargrule;
    }
}
