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
