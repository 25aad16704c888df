set client_min_messages = warning;
-- Tables of the account-range posts on threads (SBTP017, SBTT017) that no other schema file holds.

-- loanint: the open loan interest of an account (interest not yet taken by a CD reference),
-- which SBTP017S2 and SBTT017S8 sum.
create table loanint (s_account varchar, s_intremainamt numeric, s_cdreftype varchar, s_cdrefdate date, s_cdrefno varchar);

-- Work tables of the account-range posts on threads (SBTT017S8 and the units it runs). Off SQL
-- Server these units empty and fill tables of the schema instead of making temporary ones, so
-- that the threads, each on a connection of its own, read what the unit prepared. The layouts
-- are those the units give their SQL Server temporary tables. A select ... into one of these
-- names (SBTP017S2, the exports) still makes a table of the session (see KnSQL).
create table temp_hmcbl (s_account varchar(30), s_postdate date, s_margbalance numeric(20,4), buyamt numeric(20,4));
create table temp_jcbl (s_account varchar(30), s_duedate date, s_buyamt numeric(20,4), s_xchgmkt varchar(1));
create table temp_jcdm (s_custacct varchar(1), s_custcode varchar(15), s_account varchar(30), s_xchgmkt varchar(1),
    s_subtype varchar(1), s_duedate date, s_transtype1 varchar(1), s_transtype2 varchar(1),
    s_dueremainamt numeric(20,2), s_chqpassremainamt numeric(20,2));
create table temp_mcbl (like hmcbl);
create table temp_mcsd (s_custacct varchar, s_custcode varchar, s_account varchar, s_sharecode varchar,
    s_purpose varchar(3), s_unit numeric(22,4), s_amtmake numeric(22,4));
create table temp_mcsdbu (s_custacct varchar(1), s_custcode varchar(15), s_sharecode varchar(30), s_inunit numeric(20,4));
create table temp_jxd (s_xchgmkt varchar(1), s_sharecode varchar(30), s_xdate date);
create table temp_jxr (s_xchgmkt varchar(1), s_sharecode varchar(30), s_xdate date, s_seqno integer);
create table temp_tsa (s_custacct varchar(1), s_custcode varchar(15), s_transferringfee numeric(20,4));
create table temp_tsbo (s_custacct varchar(1), s_custcode varchar(15), s_custodyfee numeric(20,4));
