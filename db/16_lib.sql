set client_min_messages = warning;
-- The columns that the libraries of com.fs.dev.smart.lib (StockLibrary, XLibrary,
-- JCBLCreditBalanceLibrary, UserLibrary, CompanyLibrary, ConfigLibrary) read and filter on.
-- The tables stand in the schema files of their letter; this adds what those lack.
-- tbranch (the branches, head office s_headoffice '1'), taccconfig (an account's settings,
-- shown by vtaccconfig), trefer and trefermatch (the reference types of the share movements)
-- are read and written by the libraries alone.
create table if not exists tst ();
alter table tst add column if not exists s_sharecode varchar, add column if not exists s_shareid integer, add column if not exists s_sharetype varchar, add column if not exists s_board varchar, add column if not exists s_dwcantrade varchar;
create table if not exists tmst ();
alter table tmst add column if not exists s_shareid integer, add column if not exists s_par numeric, add column if not exists s_xchgmkt varchar, add column if not exists s_sdcflag varchar, add column if not exists s_dutyflag varchar, add column if not exists s_fundtaxexempt varchar;
create table if not exists tmst2 ();
alter table tmst2 add column if not exists s_shareid integer, add column if not exists s_boardlot integer;
create table if not exists tnvtf ();
alter table tnvtf add column if not exists s_sharecode varchar, add column if not exists s_localshare varchar, add column if not exists s_trusteeid varchar;
create table if not exists tsm ();
alter table tsm add column if not exists s_type varchar, add column if not exists s_sharecode varchar, add column if not exists s_margrate numeric, add column if not exists s_effdate date, add column if not exists s_enddate date;
create table if not exists tsp ();
alter table tsp add column if not exists s_sharecode varchar, add column if not exists s_closedate date, add column if not exists s_closeprice numeric;
create table if not exists tnst ();
alter table tnst add column if not exists s_sharecode varchar, add column if not exists s_multiplier numeric;
create table if not exists tcmst ();
alter table tcmst add column if not exists s_type varchar, add column if not exists s_sharecode varchar, add column if not exists s_margrate numeric, add column if not exists s_effdate date, add column if not exists s_enddate date;
create table if not exists tcmr ();
alter table tcmr add column if not exists s_custacct varchar, add column if not exists s_custcode varchar, add column if not exists s_effdate date, add column if not exists s_enddate date, add column if not exists s_adjustinitialrate numeric;
create table if not exists tcbr ();
alter table tcbr add column if not exists s_cbreftype varchar, add column if not exists s_transtype1 varchar, add column if not exists s_transtype2 varchar, add column if not exists s_subtype varchar, add column if not exists s_reverseflag varchar;
create table if not exists tcbs ();
alter table tcbs add column if not exists s_cbreftype varchar, add column if not exists s_transtype1 varchar, add column if not exists s_transtype2 varchar, add column if not exists s_subtype varchar;
create table if not exists jcbl ();
alter table jcbl add column if not exists s_account varchar, add column if not exists s_seqno numeric;
create table if not exists tus ();
alter table tus add column if not exists s_userid varchar;
create table if not exists tcax ();
alter table tcax add column if not exists s_custacct varchar, add column if not exists s_custcode varchar, add column if not exists s_xchgmkt varchar, add column if not exists s_board varchar, add column if not exists s_xtype varchar, add column if not exists s_xname varchar, add column if not exists s_taxexempt varchar, add column if not exists s_fundtaxexempt varchar;
create table if not exists txx2 ();
alter table txx2 add column if not exists s_xtype varchar, add column if not exists s_custacct varchar, add column if not exists s_sharecode varchar, add column if not exists s_purpose varchar, add column if not exists s_soncustacct varchar, add column if not exists s_sonpurpose varchar;
create table if not exists txd ();
alter table txd add column if not exists s_sharecode varchar, add column if not exists s_xdate date;
create table if not exists txm ();
alter table txm add column if not exists s_sharecode varchar, add column if not exists s_xdate date;
create table if not exists txo ();
alter table txo add column if not exists s_sharecode varchar, add column if not exists s_xdate date;
create table if not exists txr ();
alter table txr add column if not exists s_sharecode varchar, add column if not exists s_xdate date;
create table if not exists txs ();
alter table txs add column if not exists s_sharecode varchar, add column if not exists s_xdate date;
create table if not exists txe ();
alter table txe add column if not exists s_sharecode varchar, add column if not exists s_xdate date;
create table if not exists txz ();
alter table txz add column if not exists s_sharecode varchar, add column if not exists s_xdate date;
create table if not exists mcsm ();
alter table mcsm add column if not exists s_custacct varchar, add column if not exists s_custcode varchar, add column if not exists s_account varchar, add column if not exists s_sharecode varchar, add column if not exists s_purpose varchar, add column if not exists s_positiveunit numeric, add column if not exists s_negativeunit numeric, add column if not exists s_mavgamt numeric, add column if not exists s_fifoamt numeric;
create table if not exists htu ();
alter table htu add column if not exists s_seqno numeric, add column if not exists s_custacct varchar, add column if not exists s_custcode varchar, add column if not exists s_account varchar, add column if not exists s_sharecode varchar, add column if not exists s_purpose varchar, add column if not exists s_postdate date, add column if not exists s_canceldate date, add column if not exists s_cfpositiveunit numeric, add column if not exists s_cfnegativeunit numeric;
create table if not exists tbranch (s_branch varchar primary key, s_ename varchar, s_headoffice varchar);
create table if not exists taccconfig (s_account varchar, s_xchgmkt varchar, s_category varchar,
    s_configname varchar, s_colval varchar, s_effdate date,
    primary key (s_account, s_xchgmkt, s_category, s_configname));
alter table tus add column if not exists s_userename varchar, add column if not exists s_useresurname varchar;
create table if not exists trefer (s_side varchar, s_reftype varchar, s_purpose varchar, s_xchgmkt varchar,
    s_inflag varchar, s_cutorder integer, primary key (s_side, s_reftype, s_purpose, s_xchgmkt));
create table if not exists trefermatch (s_side varchar, s_reftype varchar, s_purpose varchar, s_xchgmkt varchar,
    s_netflag varchar, s_inflag varchar, s_matchreftype varchar, s_matchpurpose varchar);
