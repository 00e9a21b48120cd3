-- Stand-in data layout (tests only): the columns of the jBPM engine's own tables, and of the calling system's
-- user table, that the 001_bpm queries read. The KIE server stand-in writes process instances and task states here.
create table if not exists processinstancelog (
    id bigserial primary key,
    processinstanceid bigint,
    processid varchar(255),
    externalid varchar(255),
    correlationkey varchar(255),
    parentprocessinstanceid bigint,
    processinstancedescription varchar(255),
    status integer,
    user_identity varchar(255),
    start_date timestamp,
    end_date timestamp
);

create table if not exists audittaskimpl (
    id bigserial primary key,
    taskid bigint,
    name varchar(255),
    status varchar(255),
    processid varchar(255),
    processinstanceid bigint,
    deploymentid varchar(255),
    actualowner varchar(255),
    createdon timestamp,
    workitemid bigint
);

create table if not exists peopleassignments_potowners (
    task_id bigint,
    entity_id varchar(255)
);

create table if not exists organizationalentity (
    dtype varchar(31),
    id varchar(255) primary key
);

create table if not exists nodeinstancelog (
    id bigserial primary key,
    processinstanceid bigint,
    nodeinstanceid varchar(255),
    nodename varchar(255),
    nodetype varchar(255),
    connection varchar(255),
    type integer,
    workitemid bigint,
    log_date timestamp
);

create table if not exists taskevent (
    id bigserial primary key,
    taskid bigint,
    processinstanceid bigint,
    type varchar(255),
    userid varchar(255),
    message varchar(255),
    logtime timestamp
);

create table if not exists sys_user (
    user_code varchar(64) primary key,
    user_name varchar(128),
    group_code varchar(64)
);
