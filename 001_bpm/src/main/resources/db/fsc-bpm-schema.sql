-- Tables of 001_bpm (PostgreSQL)
create table if not exists bpm_main (
    id serial primary key,
    business_id varchar(64),
    inner_ref_no varchar(64),
    product_code varchar(32),
    platform_code varchar(32),
    process_id varchar(128),
    container_id varchar(128),
    process_instance_id bigint,
    process_desc varchar(256),
    valid_ind boolean,
    in_time timestamp,
    create_time timestamp
);

create table if not exists bpm_interface_log (
    id serial primary key,
    invoke_method varchar(64),
    param_json text,
    process_id varchar(128),
    container_id varchar(128),
    process_instance_id bigint,
    task_id bigint,
    user_code varchar(64),
    flag varchar(1),
    remark varchar(512),
    creator_code varchar(64),
    create_time timestamp,
    updater_code varchar(64),
    update_time timestamp
);

create table if not exists bpm_node_config (
    id serial primary key,
    process_id varchar(128),
    node_code varchar(128),
    on_entry_method varchar(256),
    on_exit_method varchar(256),
    after_end_method varchar(256),
    approve_ind varchar(1)
);

create table if not exists bpm_assign_config (
    id serial primary key,
    inner_product_code varchar(32),
    process_id varchar(128),
    node_code varchar(128)
);

create table if not exists bpm_transfer_factory (
    id serial primary key,
    process_id varchar(128),
    node_code varchar(128),
    factor_code varchar(64),
    factor_value varchar(128),
    next_process_id varchar(128),
    next_node_code varchar(128),
    dispatch_rule_code varchar(64)
);

create table if not exists bpm_transfer_log (
    id serial primary key,
    task_id bigint,
    process_instance_id bigint,
    user_id varchar(64),
    pre_handler_code varchar(64),
    creator_code varchar(64),
    create_time timestamp
);

create table if not exists bpm_message_process (
    msg_id serial primary key,
    msg_type varchar(32),
    actiontpye varchar(32),
    process_instance_id bigint,
    user_code varchar(64),
    business_id varchar(64),
    business_type varchar(32),
    status varchar(16),
    title varchar(256),
    content text,
    valid_date timestamp,
    invalid_date timestamp,
    remark varchar(512),
    valid_ind boolean,
    creator_code varchar(64),
    create_time timestamp,
    updater_code varchar(64),
    update_time timestamp
);

create table if not exists bpm_process_definition (
    id serial primary key,
    process_id varchar(128),
    container_id varchar(128),
    process_name varchar(256)
);
