-- Tables a..i that the code's SQL and table beans use, with the columns they read, write or
-- filter on. The history tables that are filled with "insert into hxx select * from jxx" (hbo,
-- hbd, hboa, hbda, hbos, htr, htrc) take the columns of their j-table, and hmcbl those of
-- mcbl, so they are made "like" it in 20_l.sql, which loads after the other 10_*.sql files.

-- Exchange file: a cancelled order (SBTC001 writes, SBTC195 reads).
create table hboc (
    s_orderdate date,
    s_orderno integer,
    s_cancelid varchar,
    s_canceltime time
);

-- Collateral of an account on a collateral date.
create table hco (
    s_coldate date,
    s_xchgmkt varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_account varchar,
    s_coltype varchar,
    s_amt numeric
);

-- Promissory notes of an account.
create table hpn (
    s_pndate date,
    s_xchgmkt varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_account varchar,
    s_pntype varchar,
    s_pnamt numeric,
    s_pnint numeric
);

-- Warrant exercises of the history.
create table hewt (
    s_reftype varchar,
    s_refdate date,
    s_refno varchar,
    s_xchgmkt varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_sharecode varchar,
    s_purpose varchar,
    s_brokerno varchar,
    s_trxbranch varchar,
    s_trxmktid varchar,
    s_trxteamid varchar,
    s_unit numeric,
    s_price numeric,
    s_amt numeric,
    s_commsub numeric,
    s_vatsub numeric
);

-- The short side's balances on each post date.
create table hmccbl (
    s_postdate date,
    s_xchgmkt varchar,
    s_account varchar,
    s_cashbalance numeric,
    s_availbalance numeric
);

-- Accrued bond interest of a trade, by trade reference.
create table htrd (
    s_reftype varchar,
    s_refdate date,
    s_refno varchar,
    s_account varchar,
    s_accumint numeric
);

-- The trade rows of the history whose group flag SBTP042 sets.
create table htrl (
    s_refdate date,
    s_orderno integer,
    s_refgrpflag varchar
);

-- Movements of customers' share units, numbered by s_seqno within a post date.
create table htu (
    s_seqno numeric,
    s_postdate date,
    s_reftype varchar,
    s_refdate date,
    s_refno varchar,
    s_purpose varchar,
    s_custtype varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_account varchar,
    s_sharecode varchar,
    s_unit numeric,
    s_amt numeric,
    s_price numeric,
    s_inflag varchar,
    s_bfpositiveunit numeric,
    s_bfnegativeunit numeric,
    s_cfpositiveunit numeric,
    s_cfnegativeunit numeric,
    s_bfmavgamt numeric,
    s_bffifoamt numeric,
    s_canceldate date,
    s_repostdate date
);

-- The custodian side's movements, numbered like htu (HTULIB with POSTCS 2).
create table hcp (
    s_seqno numeric,
    s_postdate date
);

-- Market values of holdings on a post date. SBTP300S3 and SBTT300S3 insert into it by position
-- (insert into dtmg select ...), so the columns stand in that order.
create table dtmg (
    s_postdate date,
    s_xchgmkt varchar,
    s_custacct varchar,
    s_custcode varchar,
    s_account varchar,
    s_sharecode varchar,
    s_purpose varchar,
    s_closeprice numeric,
    s_unit numeric,
    s_mktval numeric,
    s_mkt_pledgem numeric,
    s_mkt_pledgef numeric,
    s_mktright numeric
);

-- The maximum loan of a margin group over a period.
create table gracloan (
    s_group varchar,
    s_maxloan numeric,
    s_effdate date,
    s_enddate date
);
