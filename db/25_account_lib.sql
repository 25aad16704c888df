set client_min_messages = warning;
-- What AccountLibrary and CustomerLibrary read beyond the schema files of their letter: the
-- payment settings' pay type, account name and hold flag (vtaccpayment), the clearing bank code
-- a bank branch is found by (vtbankbranch), the old branch and settlement id of a posted change
-- (jcvb), and two tables that the libraries alone read: tcustconfig, a customer's settings,
-- and tcustaddr, how an account in a market is contacted.
create table if not exists vtaccpayment ();
create table if not exists vtbankbranch ();
alter table vtaccpayment add column if not exists v_paytype varchar,
    add column if not exists v_bankaccname varchar, add column if not exists v_holdpayment varchar;
alter table vtbankbranch add column if not exists v_clearbankcode varchar;
alter table jcvb add column if not exists s_oldbranch varchar, add column if not exists s_oldsettleid varchar;
create table if not exists tcustconfig (s_custcode varchar, s_category varchar, s_configname varchar,
    s_colval varchar, s_effdate date);
create table if not exists tcustaddr (s_account varchar, s_xchgmkt varchar, s_contractmethod varchar,
    s_faxno1 varchar, s_faxno2 varchar);
