-- tables of the tests' own entities
create table if not exists t_fsc_demo (
    id serial primary key,
    name varchar(64),
    org_code varchar(32),
    amount numeric(12, 2),
    version integer,
    create_by varchar(64),
    create_date timestamp,
    last_modified_by varchar(64),
    last_modified_date timestamp
);

create table if not exists t_fsc_plus (
    id serial primary key,
    name varchar(64),
    org_code varchar(32),
    amount integer
);
