-- The vt* names (part M of issue 4), with v_ columns. Those that the code reads as the rows of a
-- t-table (vtaccstatus is read as the taccstatus rows that SBTP330S1 then updates; vtacc,
-- vtcust, vtcustinfo and vtcustinfo2 hold the same accounts and customers as tacc, tcust,
-- tcustinfo and tcustinfo2) are views of it: each column the views show is added to the
-- t-table where its own schema does not hold it yet. The others, which no t-table mirrors,
-- are tables.

set client_min_messages = warning;

alter table tacc add column if not exists s_account varchar;
alter table tacc add column if not exists s_closedate date;
alter table tacc add column if not exists s_custacct varchar;
alter table tacc add column if not exists s_custcode varchar;
alter table tacc add column if not exists s_custtype varchar;
alter table tacc add column if not exists s_opendate date;
create view vtacc as select
    s_account as v_account,
    s_closedate as v_closedate,
    s_custacct as v_custacct,
    s_custcode as v_custcode,
    s_custtype as v_custtype,
    s_opendate as v_opendate
  from tacc;

alter table taccstatus add column if not exists s_account varchar;
alter table taccstatus add column if not exists s_accounttype varchar;
alter table taccstatus add column if not exists s_acctnetflag varchar;
alter table taccstatus add column if not exists s_acctstatus varchar;
alter table taccstatus add column if not exists s_appcreditline numeric;
alter table taccstatus add column if not exists s_branch varchar;
alter table taccstatus add column if not exists s_cashcreditflag varchar;
alter table taccstatus add column if not exists s_credittype varchar;
alter table taccstatus add column if not exists s_custacct varchar;
alter table taccstatus add column if not exists s_custcode varchar;
alter table taccstatus add column if not exists s_mktid varchar;
alter table taccstatus add column if not exists s_product varchar;
alter table taccstatus add column if not exists s_sameday varchar;
alter table taccstatus add column if not exists s_sharematchflag varchar;
alter table taccstatus add column if not exists s_shortsell varchar;
alter table taccstatus add column if not exists s_threedaybef varchar;
alter table taccstatus add column if not exists s_twodaybef varchar;
alter table taccstatus add column if not exists s_xchgmkt varchar;
alter table taccstatus add column if not exists s_yesterday varchar;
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

alter table tcust add column if not exists s_checkdgt varchar;
alter table tcust add column if not exists s_custcode varchar;
alter table tcust add column if not exists s_customer varchar;
alter table tcust add column if not exists s_custtype varchar;
alter table tcust add column if not exists s_sharenetflag varchar;
create view vtcust as select
    s_checkdgt as v_checkdgt,
    s_custcode as v_custcode,
    s_customer as v_customer,
    s_custtype as v_custtype,
    s_sharenetflag as v_sharenetflag
  from tcust;

alter table tcustinfo add column if not exists s_custcode varchar;
alter table tcustinfo add column if not exists s_custodianflag varchar;
alter table tcustinfo add column if not exists s_custodianid varchar;
alter table tcustinfo add column if not exists s_nationcode varchar;
alter table tcustinfo add column if not exists s_personcode varchar;
alter table tcustinfo add column if not exists s_settleid varchar;
alter table tcustinfo add column if not exists s_subledger varchar;
alter table tcustinfo add column if not exists s_subtype varchar;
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

alter table tcustinfo2 add column if not exists s_custcode varchar;
create view vtcustinfo2 as select
    s_custcode as v_custcode
  from tcustinfo2;

create table vtaccconfig (
    v_account varchar,
    v_category varchar,
    v_colval varchar,
    v_configname varchar,
    v_xchgmkt varchar
);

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
    v_compaccno varchar
);

create table vtcustcode (
    v_custcode varchar
);
