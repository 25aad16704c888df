/*
 * Holds one jcbl row in thirty-four fields with plain accessors. Every field has a getter, and
 * every field but genpostdate also has a setter, so genpostdate can only be read. The fields fall
 * into four reference trios of type, date and number (ref, cb, cd and repost), six rule strings,
 * the amounts amt, matcashamt and matmargamt, customer and account keys, and further dates. No
 * method checks a value or computes one field from another.
 */
package com.fs.dev.smart.db;

import java.math.BigDecimal;
import java.sql.Date;

/** A row of table jcbl. */
public class JCBLContent extends TableContent {
    private String account;
    /**
     * advrule, availmargrule, availrule, cashrule, imgrule and margrule are six independent
     * strings; the class does not check them or relate them to the amounts.
     */
    private String advrule;
    /**
     * amt, matcashamt and matmargamt are separate BigDecimals, and nothing keeps matcashamt or
     * matmargamt in step with amt. Equal amounts of different scale need compareTo, not equals.
     */
    private BigDecimal amt;
    private String availmargrule;
    private String availrule;
    private String cashrule;
    /**
     * cbreftype, cbrefdate and cbrefno form a trio with the same shape as reftype, refdate and
     * refno; the cd and repost fields form two more.
     */
    private Date cbrefdate;
    private String cbrefno;
    private String cbreftype;
    private Date cdrefdate;
    private String cdrefno;
    private String cdreftype;
    private String custacct;
    private String custcode;
    private Date duedate;
    private Date gendate;
    /**
     * genpostdate has no setter, so an object filled only through the setters keeps it null.
     */
    private Date genpostdate;
    private String havestock;
    /**
     * havestock is a string flag, not a boolean, and any value the caller sets is kept.
     */
    private String imgrule;
    private String margrule;
    private BigDecimal matcashamt;
    private BigDecimal matmargamt;
    private Date postdate;
    private Date refdate;
    private String refno;
    private String reftype;
    private Date repostdate;
    private String repostno;
    private String reposttype;
    /**
     * seqno is a BigDecimal, not an int, so it has no int range limit and may be null when unset.
     */
    private BigDecimal seqno;
    private String subtype;
    /**
     * transtype1 and transtype2 are two separate strings, and neither setter touches the other.
     */
    private String transtype1;
    private String transtype2;
    private String xchgmkt;

    @Override
    public String getTableName() {
        return "jcbl";
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAdvrule() {
        return advrule;
    }

    public void setAdvrule(String advrule) {
        this.advrule = advrule;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public String getAvailmargrule() {
        return availmargrule;
    }

    public void setAvailmargrule(String availmargrule) {
        this.availmargrule = availmargrule;
    }

    public String getAvailrule() {
        return availrule;
    }

    public void setAvailrule(String availrule) {
        this.availrule = availrule;
    }

    public String getCashrule() {
        return cashrule;
    }

    public void setCashrule(String cashrule) {
        this.cashrule = cashrule;
    }

    public Date getCbrefdate() {
        return cbrefdate;
    }

    public void setCbrefdate(Date cbrefdate) {
        this.cbrefdate = cbrefdate;
    }

    public String getCbrefno() {
        return cbrefno;
    }

    public void setCbrefno(String cbrefno) {
        this.cbrefno = cbrefno;
    }

    public String getCbreftype() {
        return cbreftype;
    }

    public void setCbreftype(String cbreftype) {
        this.cbreftype = cbreftype;
    }

    public Date getCdrefdate() {
        return cdrefdate;
    }

    public void setCdrefdate(Date cdrefdate) {
        this.cdrefdate = cdrefdate;
    }

    public String getCdrefno() {
        return cdrefno;
    }

    public void setCdrefno(String cdrefno) {
        this.cdrefno = cdrefno;
    }

    public String getCdreftype() {
        return cdreftype;
    }

    public void setCdreftype(String cdreftype) {
        this.cdreftype = cdreftype;
    }

    public String getCustacct() {
        return custacct;
    }

    public void setCustacct(String custacct) {
        this.custacct = custacct;
    }

    public String getCustcode() {
        return custcode;
    }

    public void setCustcode(String custcode) {
        this.custcode = custcode;
    }

    public Date getDuedate() {
        return duedate;
    }

    public void setDuedate(Date duedate) {
        this.duedate = duedate;
    }

    public Date getGendate() {
        return gendate;
    }

    public void setGendate(Date gendate) {
        this.gendate = gendate;
    }

    /**
     * The only getter in this class without a matching setter.
     */
    public Date getGenpostdate() {
        return genpostdate;
    }

    public String getHavestock() {
        return havestock;
    }

    public void setHavestock(String havestock) {
        this.havestock = havestock;
    }

    public String getImgrule() {
        return imgrule;
    }

    public void setImgrule(String imgrule) {
        this.imgrule = imgrule;
    }

    public String getMargrule() {
        return margrule;
    }

    public void setMargrule(String margrule) {
        this.margrule = margrule;
    }

    public BigDecimal getMatcashamt() {
        return matcashamt;
    }

    public void setMatcashamt(BigDecimal matcashamt) {
        this.matcashamt = matcashamt;
    }

    public BigDecimal getMatmargamt() {
        return matmargamt;
    }

    public void setMatmargamt(BigDecimal matmargamt) {
        this.matmargamt = matmargamt;
    }

    /**
     * postdate, repostdate, gendate and duedate are separate java.sql.Date values; setting one
     * leaves the others unchanged.
     */
    public Date getPostdate() {
        return postdate;
    }

    public void setPostdate(Date postdate) {
        this.postdate = postdate;
    }

    public Date getRefdate() {
        return refdate;
    }

    public void setRefdate(Date refdate) {
        this.refdate = refdate;
    }

    public String getRefno() {
        return refno;
    }

    public void setRefno(String refno) {
        this.refno = refno;
    }

    public String getReftype() {
        return reftype;
    }

    public void setReftype(String reftype) {
        this.reftype = reftype;
    }

    public Date getRepostdate() {
        return repostdate;
    }

    public void setRepostdate(Date repostdate) {
        this.repostdate = repostdate;
    }

    public String getRepostno() {
        return repostno;
    }

    public void setRepostno(String repostno) {
        this.repostno = repostno;
    }

    public String getReposttype() {
        return reposttype;
    }

    public void setReposttype(String reposttype) {
        this.reposttype = reposttype;
    }

    public BigDecimal getSeqno() {
        return seqno;
    }

    /**
     * Stores the sequence number as given; nothing here assigns or increments it.
     */
    public void setSeqno(BigDecimal seqno) {
        this.seqno = seqno;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getTranstype1() {
        return transtype1;
    }

    public void setTranstype1(String transtype1) {
        this.transtype1 = transtype1;
    }

    public String getTranstype2() {
        return transtype2;
    }

    public void setTranstype2(String transtype2) {
        this.transtype2 = transtype2;
    }

    public String getXchgmkt() {
        return xchgmkt;
    }

    /**
     * Like every setter here, stores the value as given, with no trimming or check.
     */
    public void setXchgmkt(String xchgmkt) {
        this.xchgmkt = xchgmkt;
    }
}
