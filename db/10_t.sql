-- Tables t* that the code's SQL and table beans use, with the columns that the
-- code reads, writes or filters on, typed as the code binds and reads them. Work tables that the
-- programs create as they run (select ... into, createTemporaryTable) are not here; tholiday, the
-- bank calendar, stands in 30_functions.sql beside the functions that read it.

create table tacc (
    s_account varchar,
    s_closedate date,
    s_custacct varchar,
    s_custcode varchar,
    s_custtype varchar,
    s_opendate date,
    s_frontaccount varchar
);

create table taccstatus (
    s_account varchar,
    s_accounttype varchar,
    s_acctstatus varchar,
    s_appcreditline numeric,
    s_apprdate date,
    s_cashcreditflag varchar,
    s_credittype varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_effdate date,
    s_lineeffective date,
    s_lineexpire date,
    s_mktid varchar,
    s_product varchar,
    s_xchgmkt varchar,
    s_creditlineflag varchar,
    s_sellcreditline numeric,
    s_lasttradedate date,
    s_branch varchar,
    s_settleid varchar,
    s_opendate date,
    s_enddate date,
    s_remark varchar,
    s_acctnetflag varchar,
    s_sameday varchar,
    s_sharematchflag varchar,
    s_shortsell varchar,
    s_threedaybef varchar,
    s_twodaybef varchar,
    s_yesterday varchar
);

create table tacr (
    s_effdate date,
    s_xchgmkt varchar,
    s_calcommmethod varchar,
    s_servicetype varchar,
    s_enddate date,
    s_product varchar,
    s_account varchar,
    s_packagetype varchar,
    s_custacct varchar,
    s_custcode varchar
);

create table tadjmrv (
    s_account varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_effdate date,
    s_mrvrate numeric
);

create table tbankcode (
    s_bankcode varchar,
    s_mobiviflag varchar
);

create table tbis (
    s_biscusttype varchar,
    s_bissharetype varchar,
    s_bisvaluefactor numeric,
    s_effdate date
);

create table tcax (
    s_fundtaxexempt varchar,
    s_taxexempt varchar,
    s_xname varchar,
    s_board varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_xchgmkt varchar,
    s_xtype varchar
);

create table tcbr (
    s_cbreftype varchar,
    s_imgrule varchar,
    s_advrule varchar,
    s_cashrule varchar,
    s_availrule varchar,
    s_margrule varchar,
    s_availmargrule varchar,
    s_errcbreftype varchar,
    s_reverseflag varchar,
    s_subtype varchar,
    s_transtype1 varchar,
    s_transtype2 varchar
);

create table tcbs (
    s_tocbreftype varchar,
    s_totranstype1 varchar,
    s_totranstype2 varchar,
    s_tosubtype varchar,
    s_genday integer,
    s_cbreftype varchar,
    s_subtype varchar,
    s_transtype1 varchar,
    s_transtype2 varchar
);

create table tcc2 (
    s_category varchar,
    s_colname varchar,
    s_colval varchar
);

create table tcct (
    s_custcode varchar,
    s_effdate date,
    s_commissiontype varchar
);

create table tcmr (
    s_adjustinitialrate numeric,
    s_custacct varchar,
    s_custcode varchar,
    s_effdate date,
    s_enddate date
);

create table tcmst (
    s_canbuy varchar,
    s_candeposit varchar,
    s_cansell varchar,
    s_effdate date,
    s_enddate date,
    s_sharecode varchar,
    s_type varchar,
    s_margrate numeric
);

create table tcommcode (
    s_commissioncode varchar,
    s_commrate numeric,
    s_effdate date,
    s_enddate date,
    s_fromvolume numeric,
    s_minperord numeric,
    s_tovolume numeric
);

create table tcommpackage (
    s_calmethod varchar,
    s_calvolmethod varchar,
    s_commissioncode varchar,
    s_effdate date,
    s_enddate date,
    s_minperday numeric,
    s_packagetype varchar,
    s_servicetype varchar,
    s_sharecommgroup varchar,
    s_xchgmkt varchar
);

create table tcpc (
    s_account varchar,
    s_packagetype varchar,
    s_effdate date,
    s_postdate date,
    s_custacct varchar,
    s_custcode varchar
);

create table tcsh (
    s_effdate date,
    s_enddate date,
    s_sharecode varchar
);

-- SBRP780 joins jbl28 to tct as custcode and reads custodianflag, without the s_ prefix.
create table tct (
    s_custcode varchar,
    s_custpassword varchar,
    s_genpassworddate date,
    custcode varchar generated always as (s_custcode) stored,
    custodianflag varchar
);

create table tcust (
    s_custcode varchar,
    s_custtype varchar,
    s_ename varchar,
    s_esurname varchar,
    s_etitle varchar,
    s_frontcusttype varchar,
    s_checkdgt varchar,
    s_customer varchar,
    s_sharenetflag varchar
);

create table tcustcredit (
    s_custcode varchar,
    s_appcreditline numeric,
    s_xchgmkt varchar
);

create table tcustinfo (
    s_custcode varchar,
    s_custodianflag varchar,
    s_dcterm varchar,
    s_subtype varchar,
    s_custodianid varchar,
    s_nationcode varchar,
    s_personcode varchar,
    s_settleid varchar,
    s_subledger varchar
);

create table tcustinfo2 (
    s_businesstype varchar,
    s_custcode varchar,
    s_custpassword varchar,
    s_passwordexpire date
);

create table tcvf (
    s_accesslevel varchar,
    s_can_change varchar,
    s_can_mtm varchar,
    s_can_overcredit varchar,
    s_canbuy_ds varchar,
    s_canshort_lending varchar,
    s_canshort_vol varchar,
    s_cashcreditflag varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_custodianflag varchar,
    s_frontcusttype varchar,
    s_scroll_msg_zone varchar
);

create table tdcg (
    s_cgstatusflag varchar,
    s_transtype1 varchar,
    s_transtype2 varchar,
    s_reftype varchar,
    s_refdate date,
    s_refno varchar,
    s_cdreftype varchar,
    s_editdate date,
    s_edittime time,
    s_remark varchar,
    s_programid varchar,
    s_filename varchar,
    s_userid varchar
);

create table tdwe (
    s_cashsettle varchar,
    s_lastexercisedate date,
    s_price numeric,
    s_sharecode varchar,
    s_sharesettle varchar,
    s_startexercisedate date
);

create table tfss (
    s_commrate numeric,
    s_effdate date,
    s_enddate date,
    s_servicetype varchar,
    s_sharecode varchar
);

create table tfst (
    s_effdate date,
    s_taxrate numeric
);

create table tglc (
    s_sign varchar,
    s_debitcredit varchar,
    s_journaltype varchar,
    s_glbranch varchar,
    s_glaccount varchar,
    s_glsubacct1 varchar,
    s_glsubacct2 varchar,
    s_glsubacct3 varchar,
    s_glsubacct4 varchar,
    s_glsubacct5 varchar,
    s_glsubtype integer,
    s_custbranch varchar,
    s_custtype varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_mktid varchar,
    s_settleid varchar,
    s_teamid varchar,
    s_subledger varchar,
    s_sharetype varchar,
    s_xchgmkt varchar,
    s_command varchar,
    s_transtype1 varchar,
    s_transtype2 varchar,
    s_paytype varchar,
    s_bankcheqcode varchar,
    s_mastertbl varchar
);

create table thaccstatus (
    s_appcreditline numeric,
    s_lineexpire date,
    s_apprdate date,
    s_remark varchar,
    s_account varchar,
    s_product varchar,
    s_xchgmkt varchar,
    s_accounttype varchar,
    s_lineeffective date
);

-- SBRP780 reads tir as inttype, custcode, effdate and enddate, without the s_ prefix that the
-- other SQL on tir uses; the table holds both forms so that the programs' SQL runs as written.
create table tir (
    s_day1 numeric,
    s_day2 numeric,
    s_day3 numeric,
    s_day4 numeric,
    s_day5 numeric,
    s_day6 numeric,
    s_day7 numeric,
    s_day8 numeric,
    s_day9 numeric,
    s_day10 numeric,
    s_intrate1 numeric,
    s_intrate2 numeric,
    s_intrate3 numeric,
    s_intrate4 numeric,
    s_intrate5 numeric,
    s_intrate6 numeric,
    s_intrate7 numeric,
    s_intrate8 numeric,
    s_intrate9 numeric,
    s_intrate10 numeric,
    s_account varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_effdate date,
    s_enddate date,
    s_packagetype varchar,
    inttype varchar,
    custcode varchar,
    effdate date,
    enddate date
);

create table tirpackagetype (
    s_effdate date,
    s_enddate date,
    s_day1 integer,
    s_intrate1 numeric,
    s_day2 integer,
    s_intrate2 numeric,
    s_day3 integer,
    s_intrate3 numeric,
    s_day4 integer,
    s_intrate4 numeric,
    s_day5 integer,
    s_intrate5 numeric,
    s_day6 integer,
    s_intrate6 numeric,
    s_day7 integer,
    s_intrate7 numeric,
    s_day8 integer,
    s_intrate8 numeric,
    s_day9 integer,
    s_intrate9 numeric,
    s_day10 integer,
    s_intrate10 numeric,
    s_inttype varchar,
    s_packagetype varchar
);

create table tjcrl (
    s_appcreditline numeric,
    s_ctrlaccount varchar,
    s_ctrlappcredit numeric,
    s_custcode varchar,
    s_xchgmkt varchar
);

create table tkscres (
    s_custacct varchar,
    s_custcode varchar,
    s_traderid varchar
);

-- In this order: SBRP060 copies tli into a work table and fills it with an insert of no column
-- list whose select list is laid out this way.
create table tli (
    s_effdate date,
    s_custacct varchar,
    s_custcode varchar,
    s_account varchar,
    s_loanamt numeric,
    s_intamt numeric,
    s_amt numeric,
    s_bankcheqcode varchar,
    s_duedate date,
    s_remark varchar
);

create table tloanopt (
    s_account varchar,
    s_effdate date,
    s_enddate date,
    s_optiontype varchar
);

create table tloc (
    s_account varchar,
    s_loanamt numeric
);

create table tlsl (
    s_effdate date,
    s_enableflag varchar,
    s_enddate date,
    s_sharecode varchar
);

create table tmafee (
    s_custtype varchar,
    s_effdate date,
    s_mafee numeric,
    s_subtype varchar
);

create table tmcol (
    s_account varchar,
    s_cashcreditflag varchar,
    s_custcode varchar,
    s_maxcollat numeric,
    s_xchgmkt varchar
);

-- tmg: the ttmg rows as of a post date (TMGContent). "insert into tmg select * from jtmg" (SBTP300)
-- copies column by column, so jtmg must follow this layout.
-- s_postdate first: SBTP017S2 fills tmg with select '<date>', a.* from ttmg, whose columns follow.
create table tmg (
    s_postdate date,
    s_xchgmkt varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_account varchar,
    s_ar_trade numeric,
    s_ap_trade numeric,
    s_ar_redeem numeric,
    s_ar_moninterest numeric,
    s_ar_overdue numeric,
    s_ar_cashmarginbuy numeric,
    s_ar_other numeric,
    s_appcreditline numeric,
    s_stdcreditline numeric,
    s_compcreditline numeric,
    s_debt numeric,
    s_advpnused numeric,
    s_cashbalance numeric,
    s_advcashbalance numeric,
    s_shortmktval numeric,
    s_collateral1 numeric,
    s_collateral2 numeric,
    s_mktval numeric,
    s_mktpledgesell numeric,
    s_mkt_pledgem numeric,
    s_mkt_right numeric,
    s_equity numeric,
    s_pnused numeric,
    s_excessequity numeric,
    s_amt02 numeric,
    s_marginratio numeric,
    s_mkt_pledgef numeric,
    s_comp_forcesellbuy numeric,
    s_stdcallmarg numeric,
    s_stdpncall numeric,
    s_comp_callmarg numeric,
    s_comppncall numeric,
    s_stdforcesellbuy numeric,
    s_stdforcesell numeric,
    s_compforcesell numeric,
    s_compadvcallmarg numeric,
    s_compadvforcesell numeric,
    s_stdpnwithdraw numeric,
    s_comppnwithdraw numeric,
    s_stdcallim numeric,
    s_compcallim numeric,
    s_stdlineavailable numeric,
    s_comp_lineavailable numeric,
    s_advexcessequity numeric,
    s_compadvlineavail numeric,
    s_segregamt numeric,
    s_mktval_bis numeric,
    s_mkt_pledgem_bis numeric,
    s_mkt_pledgef_bis numeric,
    s_mkt_right_bis numeric,
    s_salesproceed numeric,
    s_fifoamt numeric,
    s_blockloan numeric,
    s_compcallmm numeric,
    s_stdcallmm numeric,
    s_pnamt1 numeric,
    s_pnamt2 numeric,
    s_compmaxcreditline numeric
);

create table tml (
    s_comp_initialrate integer,
    s_comp_callrate integer,
    s_comp_forcesellrate integer,
    s_comp_sinitialrate numeric,
    s_comp_scallrate numeric,
    s_comp_sforcerate numeric,
    s_std_initialrate integer,
    s_std_callrate integer,
    s_std_forcesellrate integer,
    s_std_scallrate numeric,
    s_std_sinitialrate numeric,
    s_std_sforcerate numeric,
    s_custacct varchar,
    s_xchgmkt varchar,
    s_effdate date
);

-- s_bissharetype: smallint, the type SBTT300S1 gives it in temp_share_table, which it fills from here.
create table tmst (
    s_bissharetype smallint,
    s_capital numeric,
    s_commissiontype varchar,
    s_dutyflag varchar,
    s_fundtaxexempt varchar,
    s_par numeric,
    s_sdcflag varchar,
    s_sectorcode varchar,
    s_shareid integer,
    s_xchgmkt varchar,
    s_sharecommgroup varchar
);

create table tmst2 (
    s_boardlot integer,
    s_selltax varchar,
    s_shareid integer,
    s_stc varchar
);

create table tnb (
    s_account varchar,
    s_custacct varchar,
    s_custcode varchar
);

create table tnst (
    s_maturitycontrdate date,
    s_sharecode varchar,
    s_multiplier numeric
);

-- SBTC002 inserts into tnt as noticetype, sharecode and effdate, without the s_ prefix that its
-- other SQL uses; the table holds both forms so that the programs' SQL runs as written, and the
-- trigger below copies such a row's values into the s_ columns that every reader of tnt uses.
create table tnt (
    s_effdate date,
    s_efftime time,
    s_enddate date,
    s_endtime time,
    s_noticetype varchar,
    s_sharecode varchar,
    noticetype varchar,
    sharecode varchar,
    effdate date
);

create function tnt_prefixed() returns trigger language plpgsql as $$
begin
    new.s_noticetype := coalesce(new.s_noticetype, new.noticetype);
    new.s_sharecode := coalesce(new.s_sharecode, new.sharecode);
    new.s_effdate := coalesce(new.s_effdate, new.effdate);
    return new;
end $$;
create trigger tnt_prefixed before insert on tnt for each row execute function tnt_prefixed();

create table tnvtf (
    s_localshare varchar,
    s_trusteeid varchar,
    s_sharecode varchar
);

create table tonm (
    s_account varchar,
    s_effdate date,
    s_enddate date
);

create table tons (
    s_reftype varchar,
    s_transtype1 varchar,
    s_transtype2 varchar
);

create table tpa (
    s_account varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_pinpassword varchar,
    s_expiredate date,
    s_updpasswd varchar
);

create table tpaytype (
    s_cashflag varchar,
    s_chkprintflag varchar,
    s_paytype varchar,
    s_rptype varchar
);

create table tpsv (
    s_custacct varchar,
    s_custcode varchar,
    s_effdate date,
    s_enddate date,
    s_sharecode varchar,
    s_valuefactor numeric
);

-- SBRP780 reads and writes trn as runtype, effdate, branch and runno, without the s_ prefix that
-- SBRP104 uses; the table holds both forms so that the programs' SQL runs as written.
create table trn (
    s_rundate date,
    s_runno varchar,
    s_runtype varchar,
    runtype varchar,
    effdate date,
    branch varchar,
    runno varchar
);

create table tsa (
    s_custacct varchar,
    s_custcode varchar,
    s_jshrefdate date,
    s_nooflot numeric,
    s_transferringrate numeric,
    s_unit numeric
);

create table tsb (
    s_progname varchar,
    s_newaccount varchar,
    s_newcustacct varchar,
    s_newcustcode varchar,
    s_oldaccount varchar,
    s_oldcustacct varchar,
    s_oldcustcode varchar
);

create table tsbla (
    s_account varchar,
    s_acctstatus varchar,
    s_custcode varchar,
    s_effdate date,
    s_enablesbl varchar,
    s_enddate date,
    s_sblside varchar
);

create table tsbo (
    s_custacct varchar,
    s_custcode varchar,
    s_custodyrate numeric,
    s_nooflot numeric,
    s_unit numeric,
    s_unitdate date
);

create table tsc (
    s_commrate numeric,
    s_custcommtype varchar,
    s_effdate date,
    s_mincomm numeric,
    s_sharecommtype varchar
);

create table tscv (
    s_pctcollat numeric,
    s_sharecode varchar
);

create table tsm (
    s_effdate date,
    s_enddate date,
    s_margrate numeric,
    s_sharecode varchar,
    s_type varchar
);

create table tsnb (
    s_sharecode varchar
);

-- SBRP780 reads tsp as avgprice, sharecode and closedate, without the s_ prefix that the other
-- SQL on tsp uses; the table holds both forms so that the programs' SQL runs as written.
create table tsp (
    s_sharecode varchar,
    s_closedate date,
    s_closeprice numeric,
    s_lastcloseprice numeric,
    s_today_unit numeric,
    s_designed varchar,
    s_suspension varchar,
    s_notice varchar,
    s_todayamt numeric,
    s_avgprice numeric,
    s_bidprice numeric,
    s_offerprice numeric,
    s_complienceflag varchar,
    s_sectorial_number varchar,
    s_lastclosedate date,
    avgprice numeric,
    sharecode varchar,
    closedate date
);

create table tst (
    s_avgprice numeric,
    s_board varchar,
    s_closedate date,
    s_closeprice numeric,
    s_highprice numeric,
    s_lowprice numeric,
    s_openprice numeric,
    s_sharecode varchar,
    s_shareid integer,
    s_sharetype varchar,
    s_subsharetype varchar,
    s_totalunit numeric,
    s_totalvolume numeric,
    s_dwcantrade varchar
);

create table tstd (
    s_colname varchar,
    s_colval varchar,
    s_effdate date,
    s_sharecode varchar
);

create table tsts (
    s_closedate date,
    s_sectorcode varchar,
    s_sectorvol numeric
);

create table ttfg (
    s_gaprate numeric,
    s_effdate date,
    s_sharecode varchar
);

-- One row per custacct, custcode and xchgmkt (TTMGContent updates by that key).
create table ttmg (
    s_xchgmkt varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_account varchar,
    s_ar_trade numeric,
    s_ap_trade numeric,
    s_ar_redeem numeric,
    s_ar_moninterest numeric,
    s_ar_overdue numeric,
    s_ar_cashmarginbuy numeric,
    s_ar_other numeric,
    s_appcreditline numeric,
    s_stdcreditline numeric,
    s_compcreditline numeric,
    s_debt numeric,
    s_advpnused numeric,
    s_cashbalance numeric,
    s_advcashbalance numeric,
    s_shortmktval numeric,
    s_collateral1 numeric,
    s_collateral2 numeric,
    s_mktval numeric,
    s_mktpledgesell numeric,
    s_mkt_pledgem numeric,
    s_mkt_right numeric,
    s_equity numeric,
    s_pnused numeric,
    s_excessequity numeric,
    s_amt02 numeric,
    s_marginratio numeric,
    s_mkt_pledgef numeric,
    s_comp_forcesellbuy numeric,
    s_stdcallmarg numeric,
    s_stdpncall numeric,
    s_comp_callmarg numeric,
    s_comppncall numeric,
    s_stdforcesellbuy numeric,
    s_stdforcesell numeric,
    s_compforcesell numeric,
    s_compadvcallmarg numeric,
    s_compadvforcesell numeric,
    s_stdpnwithdraw numeric,
    s_comppnwithdraw numeric,
    s_stdcallim numeric,
    s_compcallim numeric,
    s_stdlineavailable numeric,
    s_comp_lineavailable numeric,
    s_advexcessequity numeric,
    s_compadvlineavail numeric,
    s_segregamt numeric,
    s_mktval_bis numeric,
    s_mkt_pledgem_bis numeric,
    s_mkt_pledgef_bis numeric,
    s_mkt_right_bis numeric,
    s_salesproceed numeric,
    s_fifoamt numeric,
    s_blockloan numeric,
    s_compcallmm numeric,
    s_stdcallmm numeric,
    primary key (s_custacct, s_custcode, s_xchgmkt)
);

create table ttrn (
    s_runtype varchar,
    s_effdate date,
    s_branch varchar,
    s_runno varchar
);

create table tup (
    s_account varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_teamid varchar
);

create table tus (
    s_userid varchar,
    s_teamid varchar,
    s_userpassword varchar,
    s_passwordexpiredate date,
    s_effdate date,
    s_userename varchar,
    s_useresurname varchar,
    s_eusername varchar
);

create table tuser (
    s_teamid varchar,
    s_userid varchar
);

create table tvr (
    s_effdate date,
    s_vatrate numeric
);

create table txd (
    s_sharecode varchar,
    s_xdate date,
    s_closedate date,
    s_payrate numeric,
    s_dayinperiod integer,
    s_dayinyear integer,
    s_lastxi varchar,
    s_boi numeric,
    s_reftype varchar,
    s_refdate date,
    s_refno varchar,
    s_postcnfdate date,
    s_paydate date,
    s_par numeric,
    s_xdonxr varchar
);

create table txe (
    s_xdate date,
    s_sharecode varchar,
    s_closedate date,
    s_lastexerciseflag varchar,
    s_xtreftype varchar,
    s_xtrefdate date,
    s_xtrefno varchar
);

create table txed (
    s_sharecode varchar,
    s_xdate date,
    s_seqno integer,
    s_newsharecode varchar,
    s_paydate date,
    s_price numeric,
    s_old numeric,
    s_roundup numeric,
    s_roundupflag varchar,
    s_refdate date,
    s_reftype varchar,
    s_refno varchar,
    s_xtradedate date,
    s_exrefdate date,
    s_exrefno varchar,
    s_exreftype varchar,
    s_postconfirmdate date,
    s_new numeric
);

create table txm (
    s_sharecode varchar,
    s_xdate date,
    s_closedate date,
    s_xmonxr varchar
);

create table txo (
    s_sharecode varchar,
    s_xdate date,
    s_closedate date,
    s_xoonxr varchar
);

create table txr (
    s_xronxr varchar,
    s_closedate date,
    s_sharecode varchar,
    s_xdate date,
    s_xtreftype varchar,
    s_xtrefdate date,
    s_xtrefno varchar,
    s_remark varchar
);

create table txrd (
    s_stocktype varchar,
    s_oddreftype varchar,
    s_oddrefdate date,
    s_oddrefno varchar,
    s_sharecode varchar,
    s_xdate date,
    s_seqno integer,
    s_oddpayrate numeric,
    s_roundupflag varchar,
    s_old numeric,
    s_roundup numeric,
    s_oddunit numeric,
    s_odddecimal integer,
    s_rounduptype varchar,
    s_newsharecode varchar,
    s_rxrefdate date,
    s_xtradepurpose varchar,
    s_price numeric,
    s_paydate date,
    s_refdate date,
    s_reftype varchar,
    s_refno varchar,
    s_xtradedate date,
    s_oddpaydate date,
    s_postconfirmdate date,
    s_new numeric,
    s_rxreftype varchar,
    s_rxrefno varchar
);

create table txs (
    s_xsonxr varchar,
    s_xdate date,
    s_sharecode varchar,
    s_closedate date
);

create table txsd (
    s_seqno integer,
    s_old numeric,
    s_roundup numeric,
    s_roundupflag varchar,
    s_new numeric,
    s_sharecode varchar,
    s_xdate date
);

create table txx2 (
    s_soncustacct varchar,
    s_sonpurpose varchar,
    s_custacct varchar,
    s_purpose varchar,
    s_sharecode varchar,
    s_xtype varchar
);

create table txz (
    s_xzonxr varchar,
    s_xdate date,
    s_sharecode varchar,
    s_closedate date,
    s_xtreftype varchar,
    s_xtrefdate date,
    s_xtrefno varchar
);

create table txzd (
    s_newsharecode varchar,
    s_price numeric,
    s_sharecode varchar,
    s_xdate date,
    s_seqno integer,
    s_old numeric,
    s_roundup numeric,
    s_roundupflag varchar,
    s_new numeric
);

-- Tables that only the libraries of com.fs.dev.smart.lib read and write: the branches
-- (CompanyLibrary; the head office has s_headoffice '1'), an account's settings (ConfigLibrary,
-- AccountLibrary; shown as vtaccconfig), the reference types of the share movements and how
-- they match (StockLibrary), a customer's settings and how an account is contacted
-- (CustomerLibrary).
create table tbranch (s_branch varchar primary key, s_ename varchar, s_headoffice varchar);

create table taccconfig (s_account varchar, s_xchgmkt varchar, s_category varchar,
    s_configname varchar, s_colval varchar, s_effdate date,
    primary key (s_account, s_xchgmkt, s_category, s_configname));

create table trefer (s_side varchar, s_reftype varchar, s_purpose varchar, s_xchgmkt varchar,
    s_inflag varchar, s_cutorder integer, primary key (s_side, s_reftype, s_purpose, s_xchgmkt));

create table trefermatch (s_side varchar, s_reftype varchar, s_purpose varchar, s_xchgmkt varchar,
    s_netflag varchar, s_inflag varchar, s_matchreftype varchar, s_matchpurpose varchar);

create table tcustconfig (s_custcode varchar, s_category varchar, s_configname varchar,
    s_colval varchar, s_effdate date);

create table tcustaddr (s_account varchar, s_xchgmkt varchar, s_contractmethod varchar,
    s_faxno1 varchar, s_faxno2 varchar);

-- The withholding-tax rates that p_cust_taxrate (db/30_functions.sql) reads: by tax type (0
-- dividend, 1 interest), share (000SET for the market-wide rate) and the customer's person
-- code (null for every person code), from the effective date on.
create table ttaxrate (
    s_taxtype varchar,
    s_sharecode varchar,
    s_personcode varchar,
    s_effdate date,
    s_taxrate numeric
);

-- The commission terms of an account for a service type, from the day they take effect until
-- they end (open when s_enddate is null), that SBTP010S6 reads through the p_cmethod_* procedures
-- by the account's commission method (tacr): a fixed amount per period (A), a fixed rate with
-- its minimums (F), the minimums (TCPSG) and the rate of each share commission group (TSGCR) of
-- the share method (S), and the volume method's terms (TCPV) and rate tiers (TCRV) (V).
create table tfca (
    s_account varchar,
    s_servicetype varchar,
    s_effdate date,
    s_enddate date,
    s_amtperiod varchar,
    s_commamt numeric
);

create table tfcr (
    s_account varchar,
    s_servicetype varchar,
    s_effdate date,
    s_enddate date,
    s_commrate numeric,
    s_minperord numeric,
    s_minperday numeric
);

create table tcpsg (
    s_account varchar,
    s_servicetype varchar,
    s_effdate date,
    s_enddate date,
    s_minperord numeric,
    s_minperday numeric
);

create table tsgcr (
    s_account varchar,
    s_servicetype varchar,
    s_sharecommgroup varchar,
    s_effdate date,
    s_enddate date,
    s_commrate numeric
);

create table tcpv (
    s_account varchar,
    s_servicetype varchar,
    s_effdate date,
    s_enddate date,
    s_calvolmethod varchar,
    s_calratemethod varchar,
    s_calcustmethod varchar,
    s_minperord numeric,
    s_minperday numeric
);

create table tcrv (
    s_account varchar,
    s_servicetype varchar,
    s_effdate date,
    s_enddate date,
    s_fromvolume numeric,
    s_tovolume numeric,
    s_commrate numeric
);
