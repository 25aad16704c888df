-- Tables made from other tables, so they load after the 10_*.sql files that make those:
-- the history tables of the j-tables and of mcbl, and the log tables l*.

-- History tables: the rows of their j-table once posted (SBTP010, SBTP140), column for column.
create table hbo (like jbo);
create table hbd (like jbd);
-- SBTC195 reads these under other names than the j-tables' (s_appr_userid, s_chg_userid,
-- s_confirmdate), so they follow the columns they stand for.
alter table hbo add column s_appr_userid varchar generated always as (s_appruserid) stored,
    add column s_chg_userid varchar generated always as (s_chguserid) stored;
alter table hbd add column s_confirmdate date generated always as (s_postconfirmdate) stored;
create table hboa (like jboa);
create table hbda (like jbda);
create table hbos (like jbos);
create table htrc (like jtrc);
create table htr (like jtr);
-- HTRContent reads s_brokerno. Added at the end, it leaves "insert into htr select * from jtr"
-- working.
alter table htr add column s_brokerno varchar;
-- jtmg, SBTP300's work table, goes into tmg by "insert into tmg select * from jtmg": it takes
-- tmg's columns in their order, and tmg the ones that only JTMGContent writes.
alter table tmg add column s_complineavailable numeric, add column s_stdmaxcreditline numeric,
    add column s_usedcreditline numeric;
create table jtmg (like tmg);
-- Cash and margin balances as they stood on each post date.
create table hmcbl (like mcbl);
alter table hmcbl add column s_postdate date;

-- Log tables: the columns of the logged table, then who changed the row, when, how (s_logaction
-- A, U or D; s_logoldflag 1 for the row before the change, 0 after) and in which program.
create function pg_temp.add_log_columns(log text) returns void language plpgsql as $$
begin
    execute format('alter table %I add column s_loguserid varchar, add column s_loguserbranch varchar,'
        ' add column s_logsysdate timestamp, add column s_logprogname varchar,'
        ' add column s_logeditdate date, add column s_logaction varchar,'
        ' add column s_logseqno integer, add column s_logoldflag varchar', log);
end
$$;

create table lhtrd (like htrd);
select pg_temp.add_log_columns('lhtrd');
alter table lhtrd add column s_logremark varchar;
create table ljadvw (like jadvw);
select pg_temp.add_log_columns('ljadvw');
create table ljbd (like jbd);
select pg_temp.add_log_columns('ljbd');
create table ljbda (like jbda);
select pg_temp.add_log_columns('ljbda');
create table ljbo (like jbo);
select pg_temp.add_log_columns('ljbo');
create table ljboa (like jboa);
select pg_temp.add_log_columns('ljboa');
create table ljcbl (like jcbl);
select pg_temp.add_log_columns('ljcbl');
create table ljccd (like jccd);
select pg_temp.add_log_columns('ljccd');
create table ljcdd (like jcdd);
select pg_temp.add_log_columns('ljcdd');
create table ljcdm (like jcdm);
select pg_temp.add_log_columns('ljcdm');
-- like copies the unprefixed columns, not the trigger that fills s_ from them (SBRP780 writes those).
create trigger ljcdd_prefixed before insert or update on ljcdd for each row execute function jcd_prefixed();
create trigger ljcdm_prefixed before insert or update on ljcdm for each row execute function jcd_prefixed();
create table ljcdx (like jcdx);
select pg_temp.add_log_columns('ljcdx');
create table ljcq (like jcq);
select pg_temp.add_log_columns('ljcq');
create table ljps (like jps);
select pg_temp.add_log_columns('ljps');
create table ljrcq (like jrcq);
select pg_temp.add_log_columns('ljrcq');
create table ljrpd (like jrpd);
select pg_temp.add_log_columns('ljrpd');
create table ljrpm (like jrpm);
select pg_temp.add_log_columns('ljrpm');
create table ljsh (like jsh);
select pg_temp.add_log_columns('ljsh');
create table ljsm (like jsm);
select pg_temp.add_log_columns('ljsm');
create table ljss (like jss);
select pg_temp.add_log_columns('ljss');
create table lmar (like mar);
select pg_temp.add_log_columns('lmar');
create table lmcq (like mcq);
select pg_temp.add_log_columns('lmcq');
create table lmxd (like mxd);
select pg_temp.add_log_columns('lmxd');
create table ltacr (like tacr);
select pg_temp.add_log_columns('ltacr');
create table ltaccstatus (like taccstatus);
select pg_temp.add_log_columns('ltaccstatus');
create table lthaccstatus (like thaccstatus);
select pg_temp.add_log_columns('lthaccstatus');
create table ltpa (like tpa);
select pg_temp.add_log_columns('ltpa');
create table ltxe (like txe);
select pg_temp.add_log_columns('ltxe');
alter table ltxe add column if not exists s_remark varchar;
create table ltxed (like txed);
select pg_temp.add_log_columns('ltxed');
create table ltxr (like txr);
select pg_temp.add_log_columns('ltxr');
create table ltxrd (like txrd);
select pg_temp.add_log_columns('ltxrd');

-- The programs' SQL names some log columns without the s_ prefix that the beans write:
-- logeditdate (SBTC001 on ljbo and ljbd, SBRP060 on ltpa), logsysdate and logprogname (SBTC012
-- on ltaccstatus). These columns follow the prefixed ones, so that the programs' SQL runs as written.
alter table ljbo add column logeditdate date generated always as (s_logeditdate) stored;
alter table ljbd add column logeditdate date generated always as (s_logeditdate) stored;
alter table ltpa add column logeditdate date generated always as (s_logeditdate) stored;
alter table ltaccstatus add column logsysdate timestamp generated always as (s_logsysdate) stored,
    add column logprogname varchar generated always as (s_logprogname) stored;

-- SBTP010S6's floating commission copies jtr into a work table, indexes it by s_brokerno and
-- reads s_openunit (the columns jtrc has). Added to jtr here, after htr, and to htr as well, so
-- "insert into htr select * from jtr" still lines up.
alter table jtr add column s_brokerno varchar, add column s_openunit numeric;
alter table htr add column s_openunit numeric;
