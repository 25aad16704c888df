/*
 * Holds one tacr row: an effective and end date, exchange market, commission method, service type,
 * product, account, package type and customer fields. It overrides getTableName but not getKeys.
 * Some fields have both accessors while others have a setter only, and setters store values as
 * given.
 */
package com.fs.dev.smart.db;

import java.sql.Date;

/** A row of the table tacr. */
public class TACRContent extends TableContent {
    /**
     * effdate can be set but not read through this class, while enddate has both accessors.
     */
    private Date effdate;
    private String xchgmkt;
    private String calcommmethod;
    private String servicetype;
    /**
     * The class does not check that enddate is on or after effdate, and it accepts null for
     * either.
     */
    private Date enddate;
    private String product;
    private String account;
    private String packagetype;
    /**
     * custacct and custcode have setters but no getters here.
     */
    private String custacct;
    private String custcode;

    @Override
    public String getTableName() {
        return "tacr";
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }

    public void setCalcommmethod(String calcommmethod) {
        this.calcommmethod = calcommmethod;
    }

    public void setServicetype(String servicetype) {
        this.servicetype = servicetype;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPackagetype(String packagetype) {
        this.packagetype = packagetype;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }
}
