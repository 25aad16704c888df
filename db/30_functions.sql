-- Database functions that the programs' SQL calls, and the bank calendar they read.
-- Loaded after the tables; a function body names its tables only when it runs.

-- The bank holidays besides Saturdays and Sundays. No SQL of the programs names the calendar,
-- so it stands here in its plainest form; PostSystemValue.load hands it to butil as well.
create table if not exists tholiday (
    s_holiday date primary key,
    s_remark  varchar
);

-- The bank day p_days bank days after (before, when negative) p_date; with 0, p_date itself
-- when it is a bank day, else the bank day before it.
create or replace function fn_kd_bankdate(p_date date, p_days numeric) returns date
language plpgsql stable as $$
declare
    d    date    := p_date;
    n_left integer := abs(p_days);
    step integer := case when p_days < 0 then -1 else 1 end;
begin
    if p_date is null or p_days is null then
        return null;
    end if;
    if n_left = 0 then
        while extract(isodow from d) in (6, 7) or exists (select 1 from tholiday where s_holiday = d) loop
            d := d - 1;
        end loop;
        return d;
    end if;
    while n_left > 0 loop
        d := d + step;
        if extract(isodow from d) not in (6, 7) and not exists (select 1 from tholiday where s_holiday = d) then
            n_left := n_left - 1;
        end if;
    end loop;
    return d;
end $$;

-- The same under the name that some SQL calls without the fn_ prefix.
create or replace function kd_bankdate(p_date date, p_days numeric) returns date
language plpgsql stable as $$
begin
    return fn_kd_bankdate(p_date, p_days);
end $$;

-- 1 when the customer account type is one of the comma list kept for the kind (ALLCASH, CASH,
-- CBMARGIN, FUTURES, ...) in tcc2 under category ACCTYPE, else 0.
create or replace function fn_is_custacct(p_kind text, p_custacct text) returns integer
language plpgsql stable as $$
begin
    return case when exists (
        select 1 from tcc2
         where s_category = 'ACCTYPE' and s_colname = p_kind
           and trim(p_custacct) = any (select trim(x) from unnest(string_to_array(s_colval, ',')) x)
    ) then 1 else 0 end;
end $$;

-- The two values as one text (a date as yyyy-mm-dd), for keys compared as a whole.
create or replace function fn_concat(p_first text, p_second text) returns text
language plpgsql immutable as $$
begin
    return coalesce(p_first, '') || coalesce(p_second, '');
end $$;

create or replace function fn_concat(p_first text, p_second date) returns text
language plpgsql immutable as $$
begin
    return fn_concat(p_first, to_char(p_second, 'YYYY-MM-DD'));
end $$;

create or replace function fn_concat(p_first date, p_second text) returns text
language plpgsql immutable as $$
begin
    return fn_concat(to_char(p_first, 'YYYY-MM-DD'), p_second);
end $$;

-- The commission method of the account's tacr row for the service type in force on the date
-- (the latest from then or before, unless it has ended); null when none.
create or replace function fn_get_cmethod(p_account text, p_servicetype text, p_date date) returns varchar
language plpgsql stable as $$
begin
    return (select s_calcommmethod from tacr
             where s_account = p_account and s_servicetype = p_servicetype
               and s_effdate <= p_date and (s_enddate is null or s_enddate >= p_date)
             order by s_effdate desc limit 1);
end $$;

-- The commission package of the same tacr row; null when none.
create or replace function fn_get_cpkt(p_account text, p_servicetype text, p_date date) returns varchar
language plpgsql stable as $$
begin
    return (select s_packagetype from tacr
             where s_account = p_account and s_servicetype = p_servicetype
               and s_effdate <= p_date and (s_enddate is null or s_enddate >= p_date)
             order by s_effdate desc limit 1);
end $$;

-- The customer's withholding-tax rate (ttaxrate) for the tax type and share in force on the
-- date, the customer's own person code (tcustinfo) before the rate for every person code; the
-- rate is null when the share has none. The second value is the person code. The X-system
-- units call it as { call p_cust_taxrate(?,?,?,?,?,?) } with the last two as out parameters.
create or replace function p_cust_taxrate(p_taxtype text, p_custcode text, p_date date, p_sharecode text,
    out p_taxrate numeric, out p_personcode char) as $$
begin
    select s_personcode into p_personcode from tcustinfo where s_custcode = p_custcode;
    select s_taxrate into p_taxrate from ttaxrate
     where s_taxtype = p_taxtype and s_sharecode = p_sharecode and s_effdate <= p_date
       and (s_personcode = p_personcode or s_personcode is null)
     order by s_personcode nulls last, s_effdate desc limit 1;
end $$ language plpgsql stable;

-- SBTC195 sums a match value as ISNULL(sum(...),0), the two-argument form of the other
-- databases; on PostgreSQL it is coalesce.
create function isnull(anycompatible, anycompatible) returns anycompatible
    as 'select coalesce($1, $2)' language sql immutable;

-- The balances brought forward into the date of the customer's account in the market: the cash,
-- margin, available and available-margin balances of its last hmcbl snapshot before the date (the
-- snapshot SBUP230S1 and SBUP260S1 rebuild mcbl from); all null when it has none. SBRP510 and
-- SBRP550 call it as { call p_cbfindbf(?,?,?,?,?,?,?,?,?) } with the last four as out parameters.
create or replace function p_cbfindbf(p_custacct text, p_custcode text, p_account text, p_xchgmkt text, p_date date,
    out p_bfcashbal numeric, out p_bfmargbal numeric, out p_bfcashavail numeric, out p_bfmargavail numeric) as $$
begin
    select s_cashbalance, s_margbalance, s_availbalance, s_availmargbalance
      into p_bfcashbal, p_bfmargbal, p_bfcashavail, p_bfmargavail
      from hmcbl
     where s_custacct = p_custacct and s_custcode = p_custcode and s_account = p_account
       and s_xchgmkt = p_xchgmkt and s_postdate < p_date
     order by s_postdate desc limit 1;
end $$ language plpgsql stable;

-- One pair of rules' split of an amount into its own side and the margin side, for p_cbfindmatbal.
create or replace function fn_cbfindmatsplit(p_cbreftype text, p_rule text, p_margrule text, p_amt numeric,
    p_minmarg numeric, p_havestock text, p_bfown numeric, p_bfmarg numeric, out p_own numeric, out p_marg numeric) as $$
begin
    if substr(p_rule, 1, 1) = 'F' then
        if substr(p_rule, 2, 1) <> '-' then
            p_own := p_amt;
        else
            p_own := case when p_cbreftype = 'BU' and p_amt >= p_minmarg then p_amt - p_minmarg else p_amt end;
            p_own := least(p_own, coalesce(p_bfown, 0));
        end if;
        p_marg := p_amt - p_own;
    else
        if substr(p_margrule, 2, 1) <> '-' then
            p_marg := p_amt;
        else
            p_marg := case when p_havestock = '1' then greatest(coalesce(p_bfmarg, 0) - p_minmarg, 0)
                           else coalesce(p_bfmarg, 0) end;
            p_marg := least(p_marg, p_amt);
        end if;
        p_own := p_amt - p_marg;
    end if;
end $$ language plpgsql immutable;

-- The parts of an amount that a balance entry matches against the balances brought forward, by
-- its rules, as SBTP016S2 posts an entry into mcbl: cash and margin only when both rules are
-- set and not empty, available and available-margin only when both of theirs are. A rule
-- starting with F takes its own side first (all of a credit, "+" or no sign; of a debit at most
-- the balance, less the minimum margin balance on a BU entry) and leaves the rest to the margin
-- side; any other rule takes the margin side first (all of a credit; of a debit at most the
-- margin balance, above the minimum when the customer holds stock, and no more than the amount)
-- and leaves the rest to its own side. The minimum is CB MINMARGBALANCE of tcc2, which keeps one
-- value, so the due date picks nothing. A balance not given counts as zero. SBRP510 and SBRP550
-- call it as { call p_cbfindmatbal(?,...,?) } with the last four as out parameters.
create or replace function p_cbfindmatbal(p_cbreftype text, p_cashrule text, p_margrule text, p_availrule text,
    p_availmargrule text, p_existbal numeric, p_havestock text, p_bfcashbal numeric, p_bfmargbal numeric,
    p_bfcashavail numeric, p_bfmargavail numeric, p_duedate date,
    out p_matcashamt numeric, out p_matmargamt numeric, out p_matcashavail numeric, out p_matmargavail numeric) as $$
declare
    amt numeric := coalesce(p_existbal, 0);
    minmarg numeric := coalesce((select nullif(trim(s_colval), '')::numeric from tcc2
                                  where s_category = 'CB' and s_colname = 'MINMARGBALANCE' limit 1), 0);
begin
    p_matcashamt := 0; p_matmargamt := 0; p_matcashavail := 0; p_matmargavail := 0;
    if nullif(p_cashrule, '') is not null and nullif(p_margrule, '') is not null then
        select * into p_matcashamt, p_matmargamt
          from fn_cbfindmatsplit(p_cbreftype, p_cashrule, p_margrule, amt, minmarg, p_havestock, p_bfcashbal, p_bfmargbal);
    end if;
    if nullif(p_availrule, '') is not null and nullif(p_availmargrule, '') is not null then
        select * into p_matcashavail, p_matmargavail
          from fn_cbfindmatsplit(p_cbreftype, p_availrule, p_availmargrule, amt, minmarg, p_havestock, p_bfcashavail, p_bfmargavail);
    end if;
end $$ language plpgsql stable;

-- The commission package of the account for the service type on the date (fn_get_cpkt), as
-- SBTP010S6 calls it: { call p_get_cpkt(?,?,?,?) } with the last as out parameter.
create or replace function p_get_cpkt(p_account text, p_servicetype text, p_date date, out p_packagetype char) as $$
begin
    p_packagetype := fn_get_cpkt(p_account, p_servicetype, p_date);
end $$ language plpgsql stable;

-- The package of the account's tacr row in the market in force on the date; null when none.
-- SBTP010S6's mixed commission calls it as { call p_get_mpkt(?,?,?,?) }.
create or replace function p_get_mpkt(p_account text, p_xchgmkt text, p_date date, out p_packagetype char) as $$
begin
    p_packagetype := (select s_packagetype from tacr
                       where s_account = p_account and s_xchgmkt = p_xchgmkt
                         and s_effdate <= p_date and (s_enddate is null or s_enddate >= p_date)
                       order by s_effdate desc limit 1);
end $$ language plpgsql stable;

-- 1 when the customer account type is of the kind (fn_is_custacct), else 0; SBTP990S1 calls it
-- as { call p_is_custacct('CASH',?,?) } with the last as out parameter.
create or replace function p_is_custacct(p_kind text, p_custacct text, out p_result integer) as $$
begin
    p_result := fn_is_custacct(p_kind, p_custacct);
end $$ language plpgsql stable;

-- The commission terms of the account for the service type in force on the date (the latest
-- from then or before, unless they have ended); all null when it has none. SBTP010S6 calls them
-- with the date third and the terms as out parameters.
-- Fixed amount (tfca): the period it is charged for (O order, D day, M month) and the amount.
create or replace function p_cmethod_arate(p_account text, p_servicetype text, p_date date,
    out p_amtperiod char, out p_commamt numeric) as $$
begin
    select s_amtperiod, s_commamt into p_amtperiod, p_commamt from tfca
     where s_account = p_account and s_servicetype = p_servicetype
       and s_effdate <= p_date and (s_enddate is null or s_enddate >= p_date)
     order by s_effdate desc limit 1;
end $$ language plpgsql stable;

-- Fixed rate (tfcr): the rate in percent and the minimums per order and per day.
create or replace function p_cmethod_frate(p_account text, p_servicetype text, p_date date,
    out p_commrate numeric, out p_minperord numeric, out p_minperday numeric) as $$
begin
    select s_commrate, s_minperord, s_minperday into p_commrate, p_minperord, p_minperday from tfcr
     where s_account = p_account and s_servicetype = p_servicetype
       and s_effdate <= p_date and (s_enddate is null or s_enddate >= p_date)
     order by s_effdate desc limit 1;
end $$ language plpgsql stable;

-- Share method (tcpsg): the minimums per order and per day.
create or replace function p_cmethod_smin(p_account text, p_servicetype text, p_date date,
    out p_minperord numeric, out p_minperday numeric) as $$
begin
    select s_minperord, s_minperday into p_minperord, p_minperday from tcpsg
     where s_account = p_account and s_servicetype = p_servicetype
       and s_effdate <= p_date and (s_enddate is null or s_enddate >= p_date)
     order by s_effdate desc limit 1;
end $$ language plpgsql stable;

-- Share method (tsgcr): the rate of the share's commission group (tmst through tst, as
-- SBTP010S6 finds a share's group for tcommpackage); the share comes first.
create or replace function p_cmethod_srate(p_sharecode text, p_account text, p_servicetype text, p_date date,
    out p_commrate numeric) as $$
begin
    select s_commrate into p_commrate from tsgcr
     where s_account = p_account and s_servicetype = p_servicetype
       and s_sharecommgroup = (select tmst.s_sharecommgroup from tst, tmst
                                where tst.s_sharecode = p_sharecode and tst.s_shareid = tmst.s_shareid limit 1)
       and s_effdate <= p_date and (s_enddate is null or s_enddate >= p_date)
     order by s_effdate desc limit 1;
end $$ language plpgsql stable;

-- Volume method (tcpv): how volume, rate and customers are counted, and the minimums per order
-- and per day. The caller binds the first parameter to null and the account second.
create or replace function p_cmethod_v(p_unused text, p_account text, p_servicetype text, p_date date,
    out p_calvolmethod char, out p_calratemethod char, out p_calcustmethod char,
    out p_minperord numeric, out p_minperday numeric) as $$
begin
    select s_calvolmethod, s_calratemethod, s_calcustmethod, s_minperord, s_minperday
      into p_calvolmethod, p_calratemethod, p_calcustmethod, p_minperord, p_minperday from tcpv
     where s_account = p_account and s_servicetype = p_servicetype
       and s_effdate <= p_date and (s_enddate is null or s_enddate >= p_date)
     order by s_effdate desc limit 1;
end $$ language plpgsql stable;

-- Volume method (tcrv): the rate tiers in force on the date, lowest first, as rows of from
-- volume, to volume and rate, which the caller walks in order.
create or replace function p_cmethod_vrate(p_account text, p_servicetype text, p_date date)
    returns table (s_fromvolume numeric, s_tovolume numeric, s_commrate numeric) as $$
begin
    return query
    select t.s_fromvolume, t.s_tovolume, t.s_commrate from tcrv t
     where t.s_account = p_account and t.s_servicetype = p_servicetype
       and t.s_effdate = (select max(e.s_effdate) from tcrv e
                           where e.s_account = p_account and e.s_servicetype = p_servicetype
                             and e.s_effdate <= p_date and (e.s_enddate is null or e.s_enddate >= p_date))
     order by t.s_fromvolume;
end $$ language plpgsql stable;

-- SBTP010S6 matches an order number and a count as one text, as SQL Server writes it:
-- rtrim(s_orderno) + ltrim(s_acctnum). PostgreSQL trims only text and joins text with ||, so
-- these trim a number as its text and + joins two texts.
create or replace function rtrim(p_value integer) returns text
language sql immutable as $$ select p_value::text $$;

create or replace function ltrim(p_value bigint) returns text
language sql immutable as $$ select p_value::text $$;

create or replace function text_concat_plus(p_first text, p_second text) returns text
language sql immutable as $$ select p_first || p_second $$;

create operator + (leftarg = text, rightarg = text, function = text_concat_plus);

-- The commission method and package of the account's tacr row for the service type in force on
-- the date (fn_get_cmethod, fn_get_cpkt). SBTC003 calls it as a SQL Server batch with the last two
-- as output variables (exec p_get_commpkt ?,?,?,@_1,@_2), which GlobalConfig's connections turn
-- into a select from it.
create or replace function p_get_commpkt(p_account text, p_servicetype text, p_date date,
    out p_calcommmethod varchar, out p_packagetype varchar) as $$
begin
    p_calcommmethod := fn_get_cmethod(p_account, p_servicetype, p_date);
    p_packagetype := fn_get_cpkt(p_account, p_servicetype, p_date);
end $$ language plpgsql stable;

-- SBTC004 puts the market into an in list as a bare number (s_xchgmkt in (1)), as Informix
-- compares a character column with a number. PostgreSQL compares text with an integer only when
-- told, so this operator does it, as text.
create function text_eq_integer(text, integer) returns boolean
    as 'select $1 = $2::text' language sql immutable;
create operator = (leftarg = text, rightarg = integer, function = text_eq_integer);

-- Rate method R of a mixed commission package, which charges an order by steps: each tier of the
-- package's commission code (tcommcode, lowest first) charges its rate on the part of the order
-- amount that lies in it, as SBTP010S6 splits the commission over the orders (cal_comm_per_ordV).
-- The rate and minimum per order are those of the tier that holds the order amount; all three are
-- null when no tier holds it. The package is the account's for the service type (fn_get_cpkt), its
-- commission code the one of the share's commission group (tcommpackage, as SBTP010S6 finds it).
-- SBTP010S6 calls it as { call p_mcalcomm_r(?,?,?,?,?,?,?,?) } with the last three as out
-- parameters.
create or replace function p_mcalcomm_r(p_account text, p_date date, p_sharecode text, p_servicetype text,
    p_orderamt numeric, out p_commamt numeric, out p_commrate numeric, out p_minperord numeric) as $$
declare
    code varchar := (select p.s_commissioncode from tcommpackage p
                      where p.s_packagetype = fn_get_cpkt(p_account, p_servicetype, p_date)
                        and p.s_servicetype = p_servicetype
                        and p.s_sharecommgroup = (select tmst.s_sharecommgroup from tst, tmst
                                                   where tst.s_sharecode = p_sharecode and tst.s_shareid = tmst.s_shareid limit 1)
                        and p.s_effdate <= p_date and p.s_enddate >= p_date limit 1);
    tier record;
    done numeric := 0;
begin
    select c.s_commrate, c.s_minperord into p_commrate, p_minperord from tcommcode c
     where c.s_commissioncode = code and c.s_fromvolume <= p_orderamt and c.s_tovolume >= p_orderamt
       and c.s_effdate <= p_date and c.s_enddate >= p_date
     order by c.s_fromvolume desc limit 1;
    if p_commrate is null then
        return;
    end if;
    p_commamt := 0;
    for tier in select c.s_tovolume, c.s_commrate from tcommcode c
                 where c.s_commissioncode = code and c.s_fromvolume <= p_orderamt
                   and c.s_effdate <= p_date and c.s_enddate >= p_date
                 order by c.s_fromvolume loop
        if tier.s_tovolume > done then
            p_commamt := p_commamt + (least(tier.s_tovolume, p_orderamt) - done) * tier.s_commrate / 100;
            done := least(tier.s_tovolume, p_orderamt);
        end if;
    end loop;
end $$ language plpgsql stable;

-- The days in the year of the date, by tcc2 CENTER DAYINYEAR as INTLIB counts them: '0' 365, '2'
-- 360, else 366 in a year divisible by 4 and 365 in the others.
create or replace function fn_dayinyear(p_date date) returns integer as $$
    select case (select trim(s_colval) from tcc2 where s_category = 'CENTER' and s_colname = 'DAYINYEAR' limit 1)
               when '0' then 365 when '2' then 360
               else case when extract(year from p_date)::integer % 4 = 0 then 366 else 365 end end
$$ language sql stable;

-- The overdue interest of a note paid after its due date: its remaining amount bears interest from
-- the due date up to the day before the receipt's effective date, as rows of interest type OI (the
-- reference type of the overdue-interest lines that SBTP019S1 and SBRP672S1 write, and that the GL
-- posts as OI), from date, to date, rate, interest, days and error code: one row for each month and
-- rate of the period. The rates are the tiers of the tirpackagetype rows of interest type OI whose
-- package is the base customer's (tir of tcc2 CENTER BASE_CUSTCODE), as INTLIB reads its rates: day
-- n of the period (n = 1 on the due date) takes the rate of the first tier with n up to its dayN,
-- and a day past the last tier that tier's rate. Interest = amount x rate / 100 x days / days in
-- the year of the row's to date (fn_dayinyear), to two decimals. The error codes are INTLIB's: 1 a
-- date missing, 11 a receipt not after the due date, 21 no package over the period, 23 the first
-- package starting after the due date; a row with an error carries no interest. Account type and
-- the other references do not change the interest.
-- SBTP019S1 calls it with its 13 arguments and reads the rows from the session table p_overdue
-- that it creates before the call, which this fills; SBRP672S1 reads the rows as columns 14-20 of
-- the call's result, whose first 13 columns give back the arguments.
create or replace function p_caloverdue(inout p_custacct varchar, inout p_custcode varchar, inout p_cdreftype varchar,
    inout p_cdrefdate date, inout p_cdrefno varchar, inout p_rprefdate date, inout p_rprefno varchar,
    inout p_transtype1 varchar, inout p_transtype2 varchar, inout p_duedate date, inout p_effdate date,
    inout p_amt numeric, inout p_remainamt numeric,
    out p_inttype char, out p_fdate date, out p_tdate date, out p_intrate numeric, out p_intamt numeric,
    out p_diffday integer, out p_errcode integer) returns setof record as $$
declare
    basecode varchar := (select s_colval from tcc2 where s_category = 'CENTER' and s_colname = 'BASE_CUSTCODE' limit 1);
    firstpkg date;
begin
    p_inttype := 'OI';
    p_intrate := 0; p_intamt := 0; p_diffday := 0;
    p_errcode := case when p_duedate is null or p_effdate is null then 1 when p_effdate <= p_duedate then 11 else 0 end;
    if p_errcode = 0 then
        p_fdate := p_duedate;
        p_tdate := p_effdate - 1;
        select min(b.s_effdate) into firstpkg from tir a, tirpackagetype b
         where b.s_inttype = 'OI' and a.s_custcode = basecode and a.s_packagetype = b.s_packagetype
           and b.s_effdate <= p_tdate and b.s_enddate >= p_fdate;
        p_errcode := case when firstpkg is null then 21 when firstpkg > p_fdate then 23 else 0 end;
    end if;
    if p_errcode <> 0 then
        if to_regclass('pg_temp.p_overdue') is not null then
            insert into pg_temp.p_overdue values (p_inttype, p_fdate, p_tdate, p_intrate, p_intamt, p_diffday, p_errcode);
        end if;
        return next;
        return;
    end if;
    for p_fdate, p_tdate, p_intrate, p_diffday in
        select min(d), max(d), rate, count(*)::integer
          from (select x.d, x.rate,
                       x.d - (row_number() over (partition by date_trunc('month', x.d), x.rate order by x.d))::integer grp
                  from (select s.d::date d,
                               (select case when n <= b.s_day1 then b.s_intrate1 when n <= b.s_day2 then b.s_intrate2
                                            when n <= b.s_day3 then b.s_intrate3 when n <= b.s_day4 then b.s_intrate4
                                            when n <= b.s_day5 then b.s_intrate5 when n <= b.s_day6 then b.s_intrate6
                                            when n <= b.s_day7 then b.s_intrate7 when n <= b.s_day8 then b.s_intrate8
                                            when n <= b.s_day9 then b.s_intrate9 when n <= b.s_day10 then b.s_intrate10
                                            else coalesce(b.s_intrate10, b.s_intrate9, b.s_intrate8, b.s_intrate7, b.s_intrate6,
                                                          b.s_intrate5, b.s_intrate4, b.s_intrate3, b.s_intrate2, b.s_intrate1) end
                                  from tir a, tirpackagetype b, (select s.d::date - p_duedate + 1 n) k
                                 where b.s_inttype = 'OI' and a.s_custcode = basecode and a.s_packagetype = b.s_packagetype
                                   and b.s_effdate <= s.d and b.s_enddate >= s.d
                                 order by b.s_effdate desc limit 1) rate
                          from generate_series(p_duedate, p_effdate - 1, interval '1 day') s(d)) x
                 where x.rate is not null) y
         group by date_trunc('month', d), rate, grp
         order by 1
    loop
        p_intamt := round(p_remainamt * p_intrate / 100 * p_diffday / fn_dayinyear(p_tdate), 2);
        if to_regclass('pg_temp.p_overdue') is not null then
            insert into pg_temp.p_overdue values (p_inttype, p_fdate, p_tdate, p_intrate, p_intamt, p_diffday, p_errcode);
        end if;
        return next;
    end loop;
end $$ language plpgsql;

-- The month's credit-balance interest of the account in the market, from the first of the month of
-- the date through the date: each day bears interest on the cash balance of the account's last
-- hmcbl snapshot on or before it, at the day's rate of KN0001.kd_cust_rate with interest type 5
-- (the rate of the base customer's package, tir 00000000, plus that of the customer's own, as
-- SBTP017S2 reads it for the credit-balance interest; a rate that changes over a weekend changes
-- with the day), over the days in the year of the date (fn_dayinyear). A debit balance owes it: one
-- jmi row of type IN with the jmi run number; a credit balance earns it: one jpi row of type IP
-- with the jpi run number, its tax and PN amount 0 and its PN type set (not posted yet). Each
-- amount is rounded down to a whole unit, as SBTP017S2 rounds it, and a row is written only when
-- its amount is above zero. SBTP920S1 calls it as { call p_cbinterest(?,...,?) }: out parameters
-- 7-10 give the jmi row's type, date, number and amount, 11-14 the jpi row's (type, date and number
-- null and amount 0 when no row is written), 15 the earned less the owed interest. The flag
-- p_csflag, which SBTP920S1 passes as 0, does not change the interest.
create or replace function p_cbinterest(p_account varchar, p_xchgmkt varchar, p_todate date, p_csflag varchar,
    p_jpirunno varchar, p_jmirunno varchar,
    out p_jmireftype char, out p_jmirefdate date, out p_jmirefno char, out p_jmiintamt numeric,
    out p_jpireftype char, out p_jpirefdate date, out p_jpirefno char, out p_jpiintamt numeric,
    out p_netamt numeric) as $$
declare
    firstdate date := date_trunc('month', p_todate)::date;
    diy integer := fn_dayinyear(p_todate);
    acctype varchar;
    custno varchar;
    debitdays integer;
begin
    select h.s_custacct, h.s_custcode into acctype, custno from hmcbl h
     where h.s_account = p_account and h.s_xchgmkt = p_xchgmkt and h.s_postdate <= p_todate
     order by h.s_postdate desc limit 1;
    select coalesce(trunc(sum(-b.bal * r.rate) filter (where b.bal < 0) / 100 / diy), 0), count(*) filter (where b.bal < 0),
           coalesce(trunc(sum(b.bal * r.rate) filter (where b.bal > 0) / 100 / diy), 0)
      into p_jmiintamt, debitdays, p_jpiintamt
      from generate_series(firstdate, p_todate, interval '1 day') s(d)
      cross join lateral (select h.s_cashbalance bal from hmcbl h
                           where h.s_account = p_account and h.s_xchgmkt = p_xchgmkt and h.s_postdate <= s.d
                           order by h.s_postdate desc limit 1) b
      cross join lateral (select coalesce((select a.s_intrate1 from tirpackagetype a, tir t
                                            where a.s_inttype = '5' and t.s_custcode = '00000000'
                                              and a.s_effdate <= s.d and a.s_enddate >= s.d and t.s_effdate <= s.d and t.s_enddate >= s.d
                                              and a.s_packagetype = t.s_packagetype limit 1), 0)
                               + coalesce((select a.s_intrate1 from tirpackagetype a, tir t
                                            where a.s_inttype = '5' and t.s_custacct = acctype and t.s_custcode = custno
                                              and a.s_effdate <= s.d and a.s_enddate >= s.d and t.s_effdate <= s.d and t.s_enddate >= s.d
                                              and a.s_packagetype = t.s_packagetype limit 1), 0) rate) r;
    if p_jmiintamt > 0 then
        p_jmireftype := 'IN'; p_jmirefdate := p_todate; p_jmirefno := p_jmirunno;
        insert into jmi (s_reftype, s_refdate, s_refno, s_seqno, s_custacct, s_custcode, s_account, s_xchgmkt, s_intamt,
                         s_intfromdate, s_inttodate, s_intday, s_amt, s_paidamt, s_matseqno)
        values ('IN', p_todate, p_jmirunno, 1, acctype, custno, p_account, p_xchgmkt, p_jmiintamt,
                firstdate, p_todate, debitdays, 0, 0, 0);
    end if;
    if p_jpiintamt > 0 then
        p_jpireftype := 'IP'; p_jpirefdate := p_todate; p_jpirefno := p_jpirunno;
        insert into jpi (s_reftype, s_refdate, s_refno, s_seqno, s_custacct, s_custcode, s_account, s_xchgmkt, s_intamt,
                         s_inttax, s_pnamt, s_pntype)
        values ('IP', p_todate, p_jpirunno, 1, acctype, custno, p_account, p_xchgmkt, p_jpiintamt, 0, 0, '1');
    end if;
    p_netamt := p_jpiintamt - p_jmiintamt;
end $$ language plpgsql;
