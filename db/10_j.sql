-- Tables j* and k*: every such table that the beans or the SQL of the code use,
-- with the columns the code reads, writes or filters on, typed as the code reads and binds them.
-- Work tables that the programs create at run time (select ... into, createTemporaryTable) are
-- left out.

create table jacc (
    s_confirmflag varchar,
    s_referid varchar
);

create table jaccpayment (
    s_confirmflag varchar,
    s_referid varchar
);

create table jaccstatus (
    s_confirmflag varchar,
    s_referid varchar
);

create table jadvw (
    s_account varchar,
    s_confirmflag varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_duedate date,
    s_feeamt numeric,
    s_netwdamt numeric,
    s_orderdate date,
    s_postdate date,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_txtype varchar,
    s_userbranch varchar,
    s_vatamt numeric,
    s_wdamt numeric,
    s_xchgmkt varchar
);

create table jbd (
    s_confirmno integer,
    s_confirmstatus varchar,
    s_confirmtime time,
    s_contrabrokerno varchar,
    s_contrapcflag varchar,
    s_dd varchar,
    s_orderseqno integer,
    s_pcflag varchar,
    s_postconfirmdate date,
    s_price numeric,
    s_putthrough varchar,
    s_shortsale varchar,
    s_suborderno integer,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxteamid varchar,
    s_unit numeric,
    s_updflag varchar,
    s_userbranch varchar,
    s_userid varchar,
    s_userteamid varchar,
    s_xchgmkt varchar
);

create table jbda (
    s_confirmno integer,
    s_dueday integer,
    s_mktconfirmno varchar,
    s_mktorderno varchar,
    s_orderdate date,
    s_originalaccno varchar,
    s_suborderno integer
);

create table jbdl (
    s_trxbranch varchar,
    s_xchgmkt varchar
);

create table jbo (
    s_account varchar,
    s_appruserid varchar,
    s_brokerno varchar,
    s_brokerorderno integer,
    s_chguserid varchar,
    s_condition varchar,
    s_confirmunit numeric,
    s_custacct varchar,
    s_custcode varchar,
    s_dueday integer,
    s_entrytrader varchar,
    s_life varchar,
    s_openunit numeric,
    s_orderdate date,
    s_orderseqno integer,
    s_orderstatus varchar,
    s_ordertime time,
    s_price numeric,
    s_putthrough varchar,
    s_servicetype varchar,
    s_sharecode varchar,
    s_shortsale varchar,
    s_side varchar,
    s_suborderno integer,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxteamid varchar,
    s_updflag varchar,
    s_userbranch varchar,
    s_userid varchar,
    s_userteamid varchar,
    s_xchgmkt varchar
);

create table jboa (
    s_dueday integer,
    s_mktorderno varchar,
    s_oddlot varchar,
    s_orderdate date,
    s_originalaccno varchar,
    s_suborderno integer
);

create table jbol (
    s_trxbranch varchar,
    s_xchgmkt varchar
);

create table jbos (
    s_baccount varchar,
    s_confirmunit numeric,
    s_laccount varchar,
    s_orderdate date,
    s_sharecode varchar,
    s_side varchar,
    s_suborderno integer
);

-- SBTP910S1 only empties this table; the code names none of its columns.
create table jbso ();

create table jcah (
    s_account varchar,
    s_effective date
);

create table jcbl (
    s_account varchar,
    s_advrule varchar,
    s_amt numeric,
    s_availmargrule varchar,
    s_availrule varchar,
    s_cashrule varchar,
    s_cbrefdate date,
    s_cbrefno varchar,
    s_cbreftype varchar,
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_duedate date,
    s_gendate date,
    s_genpostdate date,
    s_havestock varchar,
    s_imgrule varchar,
    s_margrule varchar,
    s_matcashamt numeric,
    s_matmargamt numeric,
    s_postdate date,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_repostdate date,
    s_repostno varchar,
    s_reposttype varchar,
    s_seqno numeric,
    s_subtype varchar,
    s_transtype1 varchar,
    s_transtype2 varchar,
    s_xchgmkt varchar
);

-- The copy of a jcbl row (JCBLTContent extends JCBLContent).
create table jcblt (like jcbl);

create table jcc2 (
    s_category varchar,
    s_colname varchar,
    s_colval varchar,
    s_effdate date
);

create table jccd (
    s_account varchar,
    s_calcustmethod varchar,
    s_calratemethod varchar,
    s_calvolmethod varchar,
    s_calvolume numeric,
    s_commamt numeric,
    s_commfromvol numeric,
    s_commrate numeric,
    s_commtovol numeric,
    s_custacct varchar,
    s_custcode varchar,
    s_minperday numeric,
    s_minperord numeric,
    s_orderno integer,
    s_packagetype varchar,
    s_tradedate date,
    s_tradevolume numeric,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxsettleid varchar,
    s_trxteamid varchar,
    s_xchgmkt varchar
);

create table jcdd (
    s_account varchar,
    s_amt numeric,
    s_buyamt numeric,
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_cdseqno integer,
    s_chqpassremainamt numeric,
    s_costamt numeric,
    s_custacct varchar,
    s_custcode varchar,
    s_custtype varchar,
    s_duedate date,
    s_dueremainamt numeric,
    s_editdate date,
    s_edittime time,
    s_instdate date,
    s_instflag varchar,
    s_intamt numeric,
    s_locationflag varchar,
    s_price numeric,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_remainamt numeric,
    s_sellamt numeric,
    s_seqno integer,
    s_sharecode varchar,
    s_subtype varchar,
    s_taxamt numeric,
    s_transtype1 varchar,
    s_transtype2 varchar,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxsettleid varchar,
    s_trxteamid varchar,
    s_unit numeric,
    s_xchgmkt varchar
);

create table jcdm (
    s_account varchar,
    s_amt numeric,
    s_buyamt numeric,
    s_captaxrefdate date,
    s_captaxrefno varchar,
    s_captaxreftype varchar,
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_cheqpostdate date,
    s_chqpassremainamt numeric,
    s_costamt numeric,
    s_custacct varchar,
    s_custcode varchar,
    s_custtype varchar,
    s_duedate date,
    s_dueremainamt numeric,
    s_editdate date,
    s_edittime time,
    s_instdate date,
    s_instflag varchar,
    s_intamt numeric,
    s_locationflag varchar,
    s_oldpaytype varchar,
    s_paytype varchar,
    s_postdate date,
    s_remainamt numeric,
    s_remark varchar,
    s_repostdate date,
    s_repostno varchar,
    s_reposttype varchar,
    s_sellamt numeric,
    s_subtype varchar,
    s_taxamt numeric,
    s_taxrefdate date,
    s_taxrefno varchar,
    s_taxreftype varchar,
    s_taxtype varchar,
    s_transtype1 varchar,
    s_transtype2 varchar,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxsettleid varchar,
    s_trxteamid varchar,
    s_userbranch varchar,
    s_userid varchar,
    s_xchgmkt varchar
);

-- SBRP780 inserts into jcdd and jcdm (and their log tables ljcdd and ljcdm, made like them)
-- naming the columns without the s_ prefix, and SBTC077 reads jcdm by those names (with delflag,
-- '0' for a note not deleted), so they have these columns too, typed as SBRP780 binds them
-- (edittime, and editdate of jcdm, get ''). The trigger copies the values of
-- an inserted row into the s_ columns that are empty ('' stays out of them), then shows the s_
-- columns, which every other program writes, under the unprefixed names.
alter table jcdd add column cdreftype varchar, add column cdrefdate date, add column cdrefno varchar,
    add column cdseqno integer, add column subtype varchar, add column transtype1 varchar,
    add column transtype2 varchar, add column locationflag varchar, add column custtype varchar,
    add column custacct varchar, add column custcode varchar, add column account varchar,
    add column reftype varchar, add column refdate date, add column refno varchar,
    add column seqno integer, add column sharecode varchar, add column duedate date,
    add column unit numeric, add column price numeric, add column amt numeric,
    add column taxamt numeric, add column remainamt numeric, add column dueremainamt numeric,
    add column chqpassremainamt numeric, add column editdate date, add column edittime varchar,
    add column xchgmkt varchar, add column trxbranch varchar, add column trxmktid varchar,
    add column trxsettleid varchar, add column trxteamid varchar, add column buyamt numeric,
    add column sellamt numeric, add column costamt numeric, add column intamt numeric;
alter table jcdm add column cdreftype varchar, add column cdrefdate date, add column cdrefno varchar,
    add column transtype1 varchar, add column transtype2 varchar, add column subtype varchar,
    add column locationflag varchar, add column custtype varchar, add column custacct varchar,
    add column custcode varchar, add column account varchar, add column duedate date,
    add column amt numeric, add column taxamt numeric, add column remainamt numeric,
    add column dueremainamt numeric, add column chqpassremainamt numeric,
    add column oldpaytype varchar, add column paytype varchar, add column userid varchar,
    add column userbranch varchar, add column editdate varchar, add column edittime varchar,
    add column xchgmkt varchar, add column trxbranch varchar, add column trxmktid varchar,
    add column trxsettleid varchar, add column trxteamid varchar, add column buyamt numeric,
    add column sellamt numeric, add column costamt numeric, add column intamt numeric,
    add column delflag varchar default '0';
create function jcd_prefixed() returns trigger language plpgsql as $$
declare
    r jsonb := to_jsonb(new);
begin
    if tg_op = 'INSERT' then
        new := jsonb_populate_record(new, (select jsonb_object_agg('s_' || key, value) from jsonb_each(r)
            where r -> ('s_' || key) = 'null' and value not in ('null', '""')));
        r := to_jsonb(new);
    end if;
    return jsonb_populate_record(new, (select jsonb_object_agg(substr(key, 3), value) from jsonb_each(r)
        where key like 's\_%' and r ? substr(key, 3)));
end $$;
create trigger jcdd_prefixed before insert or update on jcdd for each row execute function jcd_prefixed();
create trigger jcdm_prefixed before insert or update on jcdm for each row execute function jcd_prefixed();

create table jcdx (
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_custacct varchar,
    s_custcode varchar
);

create table jcm (
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_cdseqno integer,
    s_payamt numeric,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_seqno integer,
    s_xchgmkt varchar
);

create table jcq (
    s_account varchar,
    s_bbankaccno varchar,
    s_bbankbranchcode varchar,
    s_bbankcode varchar,
    s_cbankaccno varchar,
    s_cbankbranchcode varchar,
    s_cbankcode varchar,
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_clearbankcode varchar,
    s_clearingdate date,
    s_custacct varchar,
    s_custcode varchar,
    s_custtype varchar,
    s_editdate date,
    s_edittime time,
    s_effdate date,
    s_failcond varchar,
    s_payinrefdate date,
    s_payinrefno varchar,
    s_payinreftype varchar,
    s_paytype varchar,
    s_postdate date,
    s_postflag varchar,
    s_retrycur integer,
    s_returndate date,
    s_rprefdate date,
    s_rprefno varchar,
    s_rpreftype varchar,
    s_rrrefdate date,
    s_rrrefno varchar,
    s_rrreftype varchar,
    s_settledate date,
    s_sxrdate date,
    s_sxrsharecode varchar,
    s_totalamt numeric,
    s_transactionno varchar,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxsettleid varchar,
    s_trxteamid varchar,
    s_useamt numeric,
    s_userbranch varchar,
    s_userid varchar
);

create table jcust (
    s_confirmflag varchar,
    s_custcode varchar,
    s_referid varchar
);

create table jcustaddr (
    s_confirmflag varchar,
    s_referid varchar
);

create table jcustasset (
    s_confirmflag varchar,
    s_referid varchar
);

create table jcustcode (
    s_confirmflag varchar,
    s_custcode varchar,
    s_editdate date,
    s_referid varchar,
    s_referprog varchar
);

create table jcustcredit (
    s_confirmflag varchar,
    s_referid varchar
);

create table jcustinfo (
    s_confirmflag varchar,
    s_referid varchar
);

create table jcustinfo2 (
    s_confirmflag varchar,
    s_referid varchar
);

create table jcustpsn (
    s_confirmflag varchar,
    s_referid varchar
);

create table jcustpsnaddr (
    s_confirmflag varchar,
    s_referid varchar
);

create table jcvb (
    s_custcode varchar,
    s_effdate date,
    s_oldmktid varchar,
    s_oldteamid varchar,
    s_postdate date,
    s_xchgmkt varchar,
    s_oldbranch varchar,
    s_oldsettleid varchar
);

create table jdi (
    s_amt numeric,
    s_custacct varchar,
    s_custcode varchar,
    s_intamt numeric,
    s_matrefdate date,
    s_matrefno varchar,
    s_matreftype varchar,
    s_matseqno integer,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_seqno integer,
    s_unit numeric
);

create table jea (
    s_amt numeric,
    s_cbankaccno varchar,
    s_cbankcode varchar,
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_cdseqno integer,
    s_errcode varchar,
    s_exportdate date,
    s_exportno varchar,
    s_returndate date,
    s_status varchar,
    s_transactionno varchar
);

create table jetfr (
    s_account varchar,
    s_amt numeric,
    s_custacct varchar,
    s_custcode varchar,
    s_etfrefdate date,
    s_etfrefno varchar,
    s_etfreftype varchar,
    s_price numeric,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_sharecode varchar,
    s_unit numeric,
    s_xchgmkt varchar
);

create table jewo (
    s_account varchar,
    s_brokerno varchar,
    s_brokerorderno integer,
    s_confirmunit numeric,
    s_custacct varchar,
    s_custcode varchar,
    s_dueday integer,
    s_editdate date,
    s_edittime time,
    s_multiplier numeric,
    s_openunit numeric,
    s_orderdate date,
    s_orderno integer,
    s_orderseqno integer,
    s_ordertime time,
    s_price numeric,
    s_putthrough varchar,
    s_servicetype varchar,
    s_settleflag varchar,
    s_sharecode varchar,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxteamid varchar,
    s_userbranch varchar,
    s_userid varchar,
    s_userteamid varchar,
    s_xchgmkt varchar
);

-- SBTP910S1 only empties this table; the code names none of its columns.
create table jewt ();

create table jmi (
    s_account varchar,
    s_amt numeric,
    s_custacct varchar,
    s_custcode varchar,
    s_intamt numeric,
    s_intday integer,
    s_intfromdate date,
    s_intrate numeric,
    s_inttodate date,
    s_matrefdate date,
    s_matrefno varchar,
    s_matreftype varchar,
    s_matseqno integer,
    s_paidamt numeric,
    s_price numeric,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_seqno integer,
    s_sharecode varchar,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxteamid varchar,
    s_unit numeric,
    s_xchgmkt varchar
);

create table joi (
    s_account varchar,
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_fromdate date,
    s_intamt numeric,
    s_intdays integer,
    s_intrate numeric,
    s_principleamt numeric,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_rprefdate date,
    s_rprefno varchar,
    s_rpreftype varchar,
    s_seqno integer,
    s_todate date,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxteamid varchar
);

create table jpi (
    s_account varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_intamt numeric,
    s_inttax numeric,
    s_pnamt numeric,
    s_pntype varchar,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_seqno integer,
    s_xchgmkt varchar
);

create table jportal_tpa (
    s_confirmflag varchar,
    s_referid varchar
);

create table jps (
    s_certno varchar,
    s_editdate date,
    s_holdername varchar,
    s_par varchar,
    s_postdate date,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_sheetnum integer,
    s_unit numeric,
    s_useunit numeric
);

create table jrcq (
    s_bbankaccno varchar,
    s_bbankbranchcode varchar,
    s_bbankcode varchar,
    s_cbankaccno varchar,
    s_cbankbranchcode varchar,
    s_cbankcode varchar,
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_clearbankcode varchar,
    s_matamt numeric,
    s_paytype varchar,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_rprefdate date,
    s_rprefno varchar,
    s_rpreftype varchar,
    s_seqno integer,
    s_sharecode varchar,
    s_transactionno varchar
);

create table jrelacustpsn (
    s_confirmflag varchar,
    s_referid varchar
);

create table jrm (
    s_account varchar,
    s_amt numeric,
    s_canceldate date,
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_cdseqno integer,
    s_confirmdate date,
    s_custacct varchar,
    s_custcode varchar,
    s_custodianid varchar,
    s_custodianname varchar,
    s_duedate date,
    s_editdate date,
    s_edittime time,
    s_lateamt numeric,
    s_lateday integer,
    s_lateflag varchar,
    s_matrefdate date,
    s_matrefno varchar,
    s_matreftype varchar,
    s_matunit numeric,
    s_postdate date,
    s_price numeric,
    s_reasonlate varchar,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_sdcconfirmdate date,
    s_senddate date,
    s_seqno integer,
    s_sharecode varchar,
    s_stamt numeric,
    s_strefdate date,
    s_strefno varchar,
    s_streftype varchar,
    s_stseqno integer,
    s_stunit numeric,
    s_tradedate date,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxsettleid varchar,
    s_trxteamid varchar,
    s_unit numeric,
    s_userbranch varchar,
    s_userid varchar,
    s_userteamid varchar,
    -- SBRP672S1 filters some jrm selects on the unprefixed lateflag; it reads s_lateflag
    lateflag varchar generated always as (s_lateflag) stored
);

create table jrpd (
    s_paidamt numeric,
    s_payamt numeric,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_returnamt numeric,
    s_rprefdate date,
    s_rprefno varchar,
    s_rpreftype varchar,
    s_rpseqno integer,
    s_seqno integer,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxsettleid varchar,
    s_trxteamid varchar,
    s_xchgmkt varchar
);

create table jrpm (
    s_account varchar,
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_custtype varchar,
    s_duepostdate date,
    s_duepostflag varchar,
    s_editdate date,
    s_edittime time,
    s_effdate date,
    s_payamt numeric,
    s_paytype varchar,
    s_printflag varchar,
    s_rprefdate date,
    s_rprefno varchar,
    s_rpreftype varchar,
    s_transtype1 varchar,
    s_transtype2 varchar,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxsettleid varchar,
    s_trxteamid varchar,
    s_userbranch varchar,
    s_userid varchar,
    s_xchgmkt varchar
);

create table jsh (
    s_amt numeric,
    s_avgprice numeric,
    s_confirmuser varchar,
    s_editdate date,
    s_edittime time,
    s_effdate date,
    s_genflag varchar,
    s_inaccount varchar,
    s_incustacct varchar,
    s_incustcode varchar,
    s_incusttype varchar,
    s_indmatchflag varchar,
    s_inotherreferno varchar,
    s_inpurpose varchar,
    s_insharecode varchar,
    s_lconfirmflag varchar,
    s_lpostdate date,
    s_lpostflag varchar,
    s_outaccount varchar,
    s_outcustacct varchar,
    s_outcustcode varchar,
    s_outcusttype varchar,
    s_outdmatchflag varchar,
    s_outotherreferno varchar,
    s_outpurpose varchar,
    s_outsharecode varchar,
    s_overunit numeric,
    s_pconfirmflag varchar,
    s_peditflag varchar,
    s_ppostdate date,
    s_ppostflag varchar,
    s_printflag varchar,
    s_redeemdate date,
    s_redeemno varchar,
    s_refdate date,
    s_referid varchar,
    s_refno varchar,
    s_reftype varchar,
    s_remainmethod varchar,
    s_remainpostunit numeric,
    s_remark varchar,
    s_trxbranch varchar,
    s_txtype varchar,
    s_unit numeric,
    s_unpaidunit numeric,
    s_userbranch varchar,
    s_userid varchar,
    s_xcloseflag varchar,
    s_xdate date
);

create table jsm (
    s_contraflag varchar,
    s_matprice numeric,
    s_matrefdate date,
    s_matrefno varchar,
    s_matreftype varchar,
    s_matunit numeric,
    s_negativeunit numeric,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_seqno integer,
    s_srefdate date,
    s_srefno varchar,
    s_sreftype varchar,
    s_sseqno integer
);

create table jss (
    s_account varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_custtype varchar,
    s_matrefdate date,
    s_matrefno varchar,
    s_matreftype varchar,
    s_oldrefdate date,
    s_oldrefno varchar,
    s_oldreftype varchar,
    s_oldseqno integer,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_repostdate date,
    s_repostno varchar,
    s_reposttype varchar,
    s_seqno integer,
    s_sharecode varchar,
    s_shortunit numeric,
    s_userbranch varchar,
    s_userid varchar
);

create table jtacr (
    s_confirmflag varchar,
    s_referid varchar
);

create table jtm (
    s_matrefdate date,
    s_matrefno varchar,
    s_matreftype varchar,
    s_matunit numeric,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_seqno integer
);

create table jtr (
    s_account varchar,
    s_amt numeric,
    s_commbroker numeric,
    s_commrate numeric,
    s_commsub numeric,
    s_custacct varchar,
    s_custcode varchar,
    s_directmatch varchar,
    s_dueday integer,
    s_dutybroker numeric,
    s_dutycust numeric,
    s_groupno numeric,
    s_multiplier numeric,
    s_orderno integer,
    s_orderseqno integer,
    s_packagetype varchar,
    s_price numeric,
    s_purpose varchar,
    s_realprice numeric,
    s_refdate date,
    s_refgrpflag varchar,
    s_refno varchar,
    s_reftype varchar,
    s_remainmethod varchar,
    s_servicetype varchar,
    s_sharecode varchar,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxteamid varchar,
    s_unit numeric,
    s_vatbroker numeric,
    s_vatsub numeric,
    s_xchgmkt varchar
);

create table jtrc (
    s_account varchar,
    s_amt numeric,
    s_brokerno varchar,
    s_brokerorderno integer,
    s_buysellsorter varchar,
    s_commbroker numeric,
    s_commrate numeric,
    s_commsub numeric,
    s_confirmno numeric,
    s_confirmtime time,
    s_contrabroker varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_directmatch varchar,
    s_dueday integer,
    s_dutybroker numeric,
    s_dutycust numeric,
    s_groupno numeric,
    s_multiplier numeric,
    s_openunit numeric,
    s_orderno integer,
    s_orderseqno integer,
    s_ordertime time,
    s_price numeric,
    s_purpose varchar,
    s_realprice numeric,
    s_refdate date,
    s_refgrpflag varchar,
    s_refno varchar,
    s_reftype varchar,
    s_remainmethod varchar,
    s_servicetype varchar,
    s_sharecode varchar,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxteamid varchar,
    s_unit numeric,
    s_userbranch varchar,
    s_userid varchar,
    s_userteamid varchar,
    s_vatbroker numeric,
    s_vatsub numeric,
    s_xchgmkt varchar
);

create table jtrl (
    s_orderno integer,
    s_refdate date,
    s_refgrpflag varchar
);

-- SBTP910S1 only empties this table; the code names none of its columns.
create table jtrs ();

create table jtxin (
    s_amt numeric,
    s_bankbranchcode varchar,
    s_bankcode varchar,
    s_cdrefdate date,
    s_cdrefno varchar,
    s_cdreftype varchar,
    s_cheqno varchar,
    s_comm numeric,
    s_effdate date,
    s_payamt numeric,
    s_payseqno integer,
    s_paytype varchar,
    s_printflag varchar,
    s_rprefdate date,
    s_rprefno varchar,
    s_rpreftype varchar,
    s_rrrefdate date,
    s_rrrefno varchar,
    s_rrreftype varchar,
    s_taxrefdate date,
    s_taxrefno varchar,
    s_taxreftype varchar,
    s_vat numeric
);

-- SBTP910S1 only empties this table; the code names none of its columns.
create table jxbd ();

-- SBTP910S1 only empties this table; the code names none of its columns.
create table jxbo ();

create table jxd (
    s_postcnfdate date,
    s_refdate date,
    s_refno varchar,
    s_reftype varchar,
    s_sharecode varchar,
    s_xdate date
);

create table jxrd (
    s_confirmflag varchar,
    s_oddpayrate numeric,
    s_oddreftype varchar,
    s_oddunit numeric,
    s_price numeric,
    s_roundupflag varchar,
    s_seqno integer,
    s_sharecode varchar,
    s_xdate date,
    s_newsharecode varchar
);

create table jxn (
    s_sharecode varchar,
    s_newsharecode varchar,
    s_effdate date
);

create table jxsd (
    s_newsharecode varchar,
    s_sharecode varchar,
    s_xdate date,
    s_xtradedate date
);

create table jxsp (
    s_effdate date,
    s_sharecode varchar
);

create table kstrd (
    s_buyordlimit numeric,
    s_canapproveall varchar,
    s_cancelconfirm varchar,
    s_cancovershort varchar,
    s_canshort varchar,
    s_closedate date,
    s_dayauth numeric,
    s_flagauth varchar,
    s_flagchange varchar,
    s_frontbranch varchar,
    s_keyorderzone varchar,
    s_orderauth numeric,
    s_orderentryseq varchar,
    s_orderentrystyle varchar,
    s_pctapprov numeric,
    s_sellordlimit numeric,
    s_setid varchar,
    s_shortsellap numeric,
    s_supervisorgrp varchar,
    s_tradergrp varchar,
    s_tradertype varchar,
    s_typeapprove varchar,
    s_userid varchar,
    s_vieworderseq varchar,
    s_vieworderzone varchar
);

create table kstrdg (
    s_supervisor varchar,
    s_tradergrp varchar
);

-- SBXP120S1 inserts into jcf without a column list: ten values, of which the fourth to sixth are
-- the CD refer that SBUP020 reads back as s_reftype, s_refdate, s_refno. The code names no other
-- of the ten, so they are named here by their place. s_postdate comes last, so that the insert
-- leaves it null and SBUP020 picks the row up.
create table jcf (
    s_jcfreftype varchar,
    s_jcfrefdate date,
    s_jcfrefno varchar,
    s_reftype varchar,
    s_refdate date,
    s_refno varchar,
    s_value7 varchar,
    s_value8 varchar,
    s_value9 varchar,
    s_value10 varchar,
    s_postdate date
);

-- SBRP780 names the columns of jbl28 without the s_ prefix and selects its rowid; PostgreSQL has
-- no rowid, so the table carries a column of that name.
create table jbl28 (
    rowid serial,
    account varchar,
    cdrefdate date,
    cdrefer varchar,
    cdrefno varchar,
    chargeamt numeric,
    chargeday integer,
    cost numeric,
    custacct varchar,
    custcode varchar,
    custtype varchar,
    delflag varchar,
    gendndate date,
    indate date,
    inunit numeric,
    printflag varchar,
    refdate date,
    refno varchar,
    reftype varchar,
    sharecode varchar,
    statusflag varchar,
    tradedate date,
    trxbranch varchar,
    trxmktid varchar,
    trxsettleid varchar,
    trxteamid varchar,
    unit numeric,
    -- SBRP780 writes the market of the DN line it makes from the row
    xchgmkt varchar
);

-- SBTP330S1 multiplies s_amt by SUBSTRING(s_cashrule,2,3), a number by text. PostgreSQL casts
-- text to a number only when told, so this operator does it for that form.
create function numeric_times_text(numeric, text) returns numeric
    as 'select $1 * $2::numeric' language sql immutable;
create operator * (leftarg = numeric, rightarg = text, function = numeric_times_text);

-- Receipts and payments reversed on a date (SBRP550 reposts their effective dates in jcq).
create table jrrp (
    s_rpreftype varchar,
    s_rprefdate date,
    s_rprefno varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_reversedate date
);

create table jxr (
    s_sharecode varchar,
    s_xdate date
);
