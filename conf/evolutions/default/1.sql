# Database schema (H2). Ebean takes ids from the <table>_seq sequences.

# --- !Ups

create table access_token (
  id                          bigint not null,
  name                        varchar(255),
  auth_token                  varchar(255),
  subnet_mask                 varchar(255),
  max_users                   integer,
  is_active                   boolean default false not null,
  is_deleted                  boolean default false not null,
  license_type                integer,
  is_total_token              boolean default false not null,
  created_at                  timestamp default current_timestamp,
  constraint pk_access_token primary key (id))
;

create table access_token_url (
  id                          bigint not null,
  token_id                    bigint not null,
  reason                      varchar(255),
  auth_token                  varchar(255),
  created_at                  timestamp,
  expired_at                  timestamp,
  constraint pk_access_token_url primary key (id))
;

create table role (
  id                          bigint not null,
  name                        varchar(255),
  description                 varchar(255),
  permission_names            varchar(1000),
  constraint pk_role primary key (id))
;

create table license_server_user (
  id                          bigint not null,
  email                       varchar(255),
  password                    varchar(255),
  role_id                     bigint,
  token                       varchar(255),
  days_before_expir_for_notif integer,
  last_notified_at            timestamp,
  constraint uq_license_server_user_email unique (email),
  constraint pk_license_server_user primary key (id))
;

create table event (
  id                          bigint not null,
  type                        varchar(255),
  reference_id                bigint,
  description                 varchar(4000),
  created_at                  timestamp default current_timestamp,
  user_id                     bigint,
  constraint pk_event primary key (id))
;

create table license (
  id                          bigint not null,
  uid                         varchar(255),
  licensee                    varchar(255),
  licensee_email              varchar(255),
  organization                varchar(255),
  seats                       integer default 0 not null,
  uploaded_at                 timestamp,
  valid_from                  timestamp,
  valid_until                 timestamp,
  type                        varchar(255),
  evaluation                  boolean default false not null,
  raw_license                 blob,
  order_id                    varchar(255),
  constraint pk_license primary key (id))
;

create table rebel_user (
  id                          bigint not null,
  email                       varchar(255),
  is_active                   boolean default false not null,
  created_at                  timestamp,
  deleted_at                  timestamp,
  renamed_to                  varchar(255),
  constraint pk_rebel_user primary key (id))
;

create table rebel_client (
  id                          bigint not null,
  installation_guid           varchar(255),
  ip                          varchar(255),
  username                    varchar(255),
  version                     varchar(255),
  rebel_user_id               bigint not null,
  last_active_at              timestamp,
  state                       integer,
  constraint uq_rebel_client_installation_guid unique (installation_guid),
  constraint pk_rebel_client primary key (id))
;

create table rebel_client_confirmation (
  id                          bigint not null,
  rebel_client_id             bigint,
  token                       varchar(255),
  created_at                  timestamp,
  activated_at                timestamp,
  constraint uq_rebel_client_confirmation_token unique (token),
  constraint pk_rebel_client_confirmation primary key (id))
;

create table access_token_rebel_client (
  access_token_id             bigint not null,
  rebel_client_id             bigint not null,
  constraint pk_access_token_rebel_client primary key (access_token_id, rebel_client_id))
;

create table seat_reservation (
  id                          bigint not null,
  access_token_id             bigint,
  rebel_user_id               bigint,
  rebel_client_id             bigint,
  is_active                   boolean default false not null,
  reserved_at                 timestamp,
  updated_at                  timestamp,
  constraint pk_seat_reservation primary key (id))
;

create table lease (
  id                          bigint not null,
  token_id                    bigint not null,
  rebel_id                    bigint,
  license_type                integer,
  expired                     boolean default false not null,
  offline                     boolean default false not null,
  created_at                  timestamp,
  updated_at                  timestamp,
  valid_from                  timestamp,
  valid_until                 timestamp,
  redeployed_at               timestamp,
  time_difference             bigint default 0 not null,
  constraint pk_lease primary key (id))
;

create table statistics (
  id                          bigint not null,
  token_id                    bigint,
  rebel_id                    bigint,
  redeploys                   bigint,
  duration                    bigint,
  created_at                  timestamp,
  constraint pk_statistics primary key (id))
;

create table seats_sample (
  created_at                  timestamp not null,
  token_id                    bigint,
  value                       bigint,
  interval                    integer not null)
;

create table redeploys_sample (
  created_at                  timestamp not null,
  token_id                    bigint,
  value                       bigint,
  interval                    integer not null)
;

create table ldap_domain (
  id                          bigint not null,
  name                        varchar(255),
  url                         varchar(255),
  base_dn                     varchar(255),
  email_attribute             varchar(255),
  constraint pk_ldap_domain primary key (id))
;

create table setting (
  id                          bigint not null,
  name                        varchar(255) not null,
  value                       varchar(4000),
  constraint uq_setting_name unique (name),
  constraint pk_setting primary key (id))
;

create sequence access_token_seq;
create sequence access_token_url_seq;
create sequence role_seq;
create sequence license_server_user_seq;
create sequence event_seq;
create sequence license_seq;
create sequence rebel_user_seq;
create sequence rebel_client_seq;
create sequence rebel_client_confirmation_seq;
create sequence seat_reservation_seq;
create sequence lease_seq;
create sequence statistics_seq;
create sequence ldap_domain_seq;
create sequence setting_seq;

create index ix_access_token_url_token on access_token_url (token_id);
create index ix_event_type_created_at on event (type, created_at);
create index ix_rebel_user_email on rebel_user (email);
create index ix_rebel_client_rebel_user on rebel_client (rebel_user_id);
create index ix_access_token_rebel_client_rebel on access_token_rebel_client (rebel_client_id);
create index ix_seat_reservation_rebel_user on seat_reservation (rebel_user_id);
create index ix_seat_reservation_access_token on seat_reservation (access_token_id);
create index ix_lease_rebel on lease (rebel_id);
create index ix_lease_token on lease (token_id);
create index ix_lease_expired on lease (expired);
create index ix_statistics_created_at on statistics (created_at);
create unique index uq_seats_sample_key on seats_sample (created_at, token_id, interval);
create index ix_redeploys_sample_key on redeploys_sample (created_at, token_id, interval);

# --- !Downs

drop table if exists access_token;
drop table if exists access_token_url;
drop table if exists role;
drop table if exists license_server_user;
drop table if exists event;
drop table if exists license;
drop table if exists rebel_user;
drop table if exists rebel_client;
drop table if exists rebel_client_confirmation;
drop table if exists access_token_rebel_client;
drop table if exists seat_reservation;
drop table if exists lease;
drop table if exists statistics;
drop table if exists seats_sample;
drop table if exists redeploys_sample;
drop table if exists ldap_domain;
drop table if exists setting;

drop sequence if exists access_token_seq;
drop sequence if exists access_token_url_seq;
drop sequence if exists role_seq;
drop sequence if exists license_server_user_seq;
drop sequence if exists event_seq;
drop sequence if exists license_seq;
drop sequence if exists rebel_user_seq;
drop sequence if exists rebel_client_seq;
drop sequence if exists rebel_client_confirmation_seq;
drop sequence if exists seat_reservation_seq;
drop sequence if exists lease_seq;
drop sequence if exists statistics_seq;
drop sequence if exists ldap_domain_seq;
drop sequence if exists setting_seq;
