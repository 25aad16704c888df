-- The last reference number handed out by com.fs.generate.GenerateRefer, one series for each
-- reference type and date.
create table trefer (
    s_reftype varchar(10) not null,
    s_refdate date not null,
    s_lastno integer not null,
    primary key (s_reftype, s_refdate)
);
