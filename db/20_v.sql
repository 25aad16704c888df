-- The vt* names, with v_ columns. Those that the code reads as the rows of a
-- t-table (vtaccstatus is read as the taccstatus rows that SBTP330S1 then updates; vtacc,
-- vtcust, vtcustinfo and vtcustinfo2 hold the same accounts and customers as tacc, tcust,
-- tcustinfo and tcustinfo2) are views of it: each column the views show is added to the
-- t-table where its own schema does not hold it yet. The others, which no t-table mirrors,
-- are tables.

set client_min_messages = warning;
create view vtacc as select
    s_account as v_account,
    s_closedate as v_closedate,
    s_custacct as v_custacct,
    s_custcode as v_custcode,
    s_custtype as v_custtype,
    s_opendate as v_opendate
  from tacc;
create view vtaccstatus as select
    s_account as v_account,
    s_accounttype as v_accounttype,
    s_acctnetflag as v_acctnetflag,
    s_acctstatus as v_acctstatus,
    s_appcreditline as v_appcreditline,
    s_branch as v_branch,
    s_cashcreditflag as v_cashcreditflag,
    s_credittype as v_credittype,
    s_custacct as v_custacct,
    s_custcode as v_custcode,
    s_mktid as v_mktid,
    s_product as v_product,
    s_sameday as v_sameday,
    s_sharematchflag as v_sharematchflag,
    s_shortsell as v_shortsell,
    s_threedaybef as v_threedaybef,
    s_twodaybef as v_twodaybef,
    s_xchgmkt as v_xchgmkt,
    s_yesterday as v_yesterday
  from taccstatus;
create view vtcust as select
    s_checkdgt as v_checkdgt,
    s_custcode as v_custcode,
    s_customer as v_customer,
    s_custtype as v_custtype,
    s_sharenetflag as v_sharenetflag
  from tcust;
create view vtcustinfo as select
    s_custcode as v_custcode,
    s_custodianflag as v_custodianflag,
    s_custodianid as v_custodianid,
    s_nationcode as v_nationcode,
    s_personcode as v_personcode,
    s_settleid as v_settleid,
    s_subledger as v_subledger,
    s_subtype as v_subtype
  from tcustinfo;
create view vtcustinfo2 as select
    s_custcode as v_custcode
  from tcustinfo2;

-- An account's settings as ConfigLibrary writes them into taccconfig.
create view vtaccconfig as select
    s_account as v_account,
    s_category as v_category,
    s_colval as v_colval,
    s_configname as v_configname,
    s_xchgmkt as v_xchgmkt
  from taccconfig;

create table vtaccpayment (
    v_account varchar,
    v_bankaccname varchar,
    v_bankaccno varchar,
    v_bankbranchcode varchar,
    v_bankcode varchar,
    v_bankcodeextra varchar,
    v_clearbankcode varchar,
    v_crosstype varchar,
    v_custcode varchar,
    v_effdate date,
    v_enddate date,
    v_holdpayment varchar,
    v_paytype varchar,
    v_rptype varchar,
    v_transtype varchar
);

create table vtbankbranch (
    v_bankbranchcode varchar,
    v_bankcode varchar,
    v_compaccno varchar,
    v_clearbankcode varchar
);

create table vtcustcode (
    v_custcode varchar
);
