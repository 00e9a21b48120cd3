-- Tables of 004_mybatis (PostgreSQL): sequence numbers (BusinessNoGenerator) and data privilege rules (DataPrivilegeUtil)
create table if not exists gg_sequence (
    sequence_id        varchar(64) primary key,
    sequence_name      varchar(128),
    version            integer,
    seq_no_type        smallint,
    increase_type      smallint,
    seq_no_length      smallint,
    current_no         bigint,
    cache_size         integer,
    max_cache_no       bigint,
    description        varchar(256),
    sequence_rule      varchar(512),
    valid              smallint,
    next_reset_date    timestamp,
    create_by          varchar(64),
    create_date        timestamp,
    last_modified_by   varchar(64),
    last_modified_date timestamp,
    status             smallint
);

create table if not exists gg_sequence_group (
    seq_group_code varchar(128) primary key,
    sequence_id    varchar(64),
    seq_no_length  smallint,
    current_no     bigint,
    cache_size     integer,
    max_cache_no   bigint
);

create table if not exists saa_factor (
    factor_code varchar(64) primary key,
    data_type   varchar(16),
    validind    varchar(1)
);

create table if not exists saa_factor_field (
    factor_code varchar(64),
    field_code  varchar(64),
    entity_code varchar(64)
);

create table if not exists saa_user_power (
    user_code   varchar(64),
    factor_code varchar(64),
    data_oper   varchar(32),
    data_value  varchar(512)
);
