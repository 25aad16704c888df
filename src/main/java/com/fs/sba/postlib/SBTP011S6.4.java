package com.fs.sba.postlib;

import com.fs.bean.misc.KnSQL;
import com.fs.dev.smart.lib.AccountLibrary;
import com.fs.dev.smart.lib.PostSystemValue;
import com.fs.dev.smart.lib.StockLibrary;
import com.fs.sba.template.SBAPostUnit;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.HashMap;

public class SBTP011S6 extends SBAPostUnit {
    private AccountLibrary alib = new AccountLibrary();
    private StockLibrary stlib = new StockLibrary();

    public void Ex_DelTEMPJCDD1(Connection Lr_Conn) throws Exception {
        String Lr_TempJCDD = getTableName(Lr_Conn, "tempjcdd");
        KnSQL Lr_SQL = new KnSQL(this);
        // No where clause, so every row in the resolved tempjcdd table is removed, whatever was
        // staged before.
        Lr_SQL.append("delete from " + Lr_TempJCDD + " ");
        Lr_SQL.executeUpdate(Lr_Conn);
    }

    public void Ex_InsTEMPJCDD1(Connection Lr_Conn, HashMap Lr_ArrayJCDD) throws Exception {
        String Lr_TempJCDD = getTableName(Lr_Conn, "tempjcdd");
        KnSQL Lr_SQL = new KnSQL(this);
        Lr_SQL.append("insert into " + Lr_TempJCDD + "(s_reftype, s_refdate, s_refno, s_seqno, ");
        Lr_SQL.append("       s_subtype, s_amt, s_remainamt, s_dueremainamt, s_chqpassremainamt) ");
        Lr_SQL.append("values(?s_reftype, ?s_refdate, ?s_refno, ?s_seqno,  ");
        Lr_SQL.append("       ?s_subtype, ?s_amt, ?s_remainamt, ?s_dueremainamt, ?s_chqpassremainamt) ");
        // Each map value is cast to its column's type, so a value of another type throws
        // ClassCastException and a missing key binds null.
        Lr_SQL.setParameter("s_reftype", (String) Lr_ArrayJCDD.get("reftype"));
        Lr_SQL.setParameter("s_refdate", (Date) Lr_ArrayJCDD.get("refdate"));
        Lr_SQL.setParameter("s_refno", (String) Lr_ArrayJCDD.get("refno"));
        Lr_SQL.setParameter("s_seqno", (Integer) Lr_ArrayJCDD.get("seqno"));
        Lr_SQL.setParameter("s_subtype", (String) Lr_ArrayJCDD.get("subtype"));
        Lr_SQL.setParameter("s_amt", (BigDecimal) Lr_ArrayJCDD.get("amt"));
        Lr_SQL.setParameter("s_remainamt", (BigDecimal) Lr_ArrayJCDD.get("remainamt"));
        Lr_SQL.setParameter("s_dueremainamt", (BigDecimal) Lr_ArrayJCDD.get("dueremainamt"));
        Lr_SQL.setParameter("s_chqpassremainamt", (BigDecimal) Lr_ArrayJCDD.get("chqpassremainamt"));
        Lr_SQL.executeUpdate(Lr_Conn);
    }

    @Override
    public String fetchVersion() {
        // Appends this class's line to the parent's version text, so the result lists each level
        // in turn.
        return super.fetchVersion() + SBTP011S6.class + "=$Revision: FS-20131218-103040 $" + "\n";
    }

    public void initial(Connection conn, PostSystemValue _ps) throws Exception {
        PS = _ps;
        // Rebuilds both libraries with the global context, replacing the no-argument instances
        // made at construction.
        alib = new AccountLibrary(getGlobal());
        stlib = new StockLibrary(getGlobal());
        prepareTCC2(conn);
    }

}
