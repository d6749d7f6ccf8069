-- The Oracle stand-in's schema (see stubs.jdbc.OracleStandInDriver): the dynamic performance
-- views and dictionary views that the Oracle tests query, as empty H2 tables (Oracle mode) with
-- Oracle's column names. The tester fills them with the state of the database to be shown.
-- Interval columns (cpu_used, elapsed_time, run_duration, last_run_duration) hold the text that
-- Oracle's JDBC driver gives for an INTERVAL DAY TO SECOND, e.g. '+00 00:02:05.000000'.
-- Run it once per database: org.h2.tools.RunScript -url <jdbc:h2:tcp://host:port/SID;MODE=Oracle;
-- NON_KEYWORDS=VALUE> -user <user> -password <password> -script oracle-schema.sql

-- Oracle's TO_NUMBER, which H2 lacks
CREATE ALIAS IF NOT EXISTS to_number FOR 'java.lang.Double.valueOf(java.lang.String)';

CREATE TABLE IF NOT EXISTS v$instance (
    instance_number NUMBER(10), instance_name VARCHAR2(16), host_name VARCHAR2(64),
    version VARCHAR2(17), startup_time DATE, status VARCHAR2(12), database_status VARCHAR2(17));

CREATE TABLE IF NOT EXISTS v$database (
    dbid NUMBER(20), name VARCHAR2(9), db_unique_name VARCHAR2(30), database_role VARCHAR2(16),
    open_mode VARCHAR2(20), protection_mode VARCHAR2(20), cdb VARCHAR2(3));

CREATE TABLE IF NOT EXISTS v$pdbs (con_id NUMBER(10), name VARCHAR2(128), open_mode VARCHAR2(10));

CREATE TABLE IF NOT EXISTS v$archive_dest (
    dest_id NUMBER(10), dest_name VARCHAR2(256), status VARCHAR2(9), target VARCHAR2(16),
    destination VARCHAR2(256));

CREATE TABLE IF NOT EXISTS v$sysstat (
    statistic# NUMBER(10), name VARCHAR2(64), class NUMBER(10), value NUMBER);

CREATE TABLE IF NOT EXISTS v$parameter (
    num NUMBER(10), name VARCHAR2(80), type NUMBER(10), value VARCHAR2(4000));

CREATE TABLE IF NOT EXISTS v$open_cursor (
    sid NUMBER(10), user_name VARCHAR2(128), sql_id VARCHAR2(13), sql_text VARCHAR2(60),
    cursor_type VARCHAR2(64));

CREATE TABLE IF NOT EXISTS v$session (
    sid NUMBER(10), serial# NUMBER(10), username VARCHAR2(128), status VARCHAR2(8),
    osuser VARCHAR2(128), machine VARCHAR2(64), program VARCHAR2(84), logon_time DATE);

CREATE TABLE IF NOT EXISTS v$dataguard_stats (
    name VARCHAR2(32), value VARCHAR2(64), unit VARCHAR2(30), time_computed VARCHAR2(30),
    datum_time VARCHAR2(30));

CREATE TABLE IF NOT EXISTS v$recovery_file_dest (
    name VARCHAR2(513), space_limit NUMBER, space_used NUMBER, space_reclaimable NUMBER,
    number_of_files NUMBER);

CREATE TABLE IF NOT EXISTS dba_libraries (
    owner VARCHAR2(128), library_name VARCHAR2(128), file_spec VARCHAR2(4000),
    dynamic VARCHAR2(1), status VARCHAR2(7));

CREATE TABLE IF NOT EXISTS dba_jobs (
    job NUMBER(20), log_user VARCHAR2(128), priv_user VARCHAR2(128), schema_user VARCHAR2(128),
    last_date DATE, this_date DATE, next_date DATE, total_time NUMBER, broken VARCHAR2(1),
    failures NUMBER(10), what VARCHAR2(4000));

CREATE TABLE IF NOT EXISTS dba_scheduler_jobs (
    owner VARCHAR2(128), job_name VARCHAR2(128), job_type VARCHAR2(16),
    repeat_interval VARCHAR2(4000), start_date TIMESTAMP WITH TIME ZONE,
    end_date TIMESTAMP WITH TIME ZONE, next_run_date TIMESTAMP WITH TIME ZONE, state VARCHAR2(15),
    last_start_date TIMESTAMP WITH TIME ZONE, last_run_duration VARCHAR2(30), instance_id NUMBER(10));

CREATE TABLE IF NOT EXISTS dba_scheduler_running_jobs (
    owner VARCHAR2(128), job_name VARCHAR2(128), session_id NUMBER(10),
    running_instance NUMBER(10), elapsed_time VARCHAR2(30), cpu_used VARCHAR2(30));

CREATE TABLE IF NOT EXISTS dba_scheduler_job_run_details (
    log_id NUMBER(20), log_date TIMESTAMP WITH TIME ZONE, owner VARCHAR2(128), job_name VARCHAR2(261),
    status VARCHAR2(30), req_start_date TIMESTAMP WITH TIME ZONE,
    actual_start_date TIMESTAMP WITH TIME ZONE, run_duration VARCHAR2(30), instance_id NUMBER(10),
    session_id VARCHAR2(128), cpu_used VARCHAR2(30), errors VARCHAR2(4000),
    additional_info VARCHAR2(4000));

CREATE SCHEMA IF NOT EXISTS sys;

CREATE TABLE IF NOT EXISTS sys.deftran (
    deferred_tran_id VARCHAR2(22), delivery_order NUMBER, destination_list VARCHAR2(1),
    start_time DATE);

CREATE TABLE IF NOT EXISTS sys.deferror (
    deferred_tran_id VARCHAR2(22), origin_tran_db VARCHAR2(128), origin_tran_id VARCHAR2(22),
    callno NUMBER(10), destination VARCHAR2(128), start_time DATE, error_number NUMBER(10),
    error_msg VARCHAR2(2000), receiver VARCHAR2(128));

CREATE TABLE IF NOT EXISTS sys.defcall (
    callno NUMBER(10), deferred_tran_id VARCHAR2(22), schemaname VARCHAR2(128),
    packagename VARCHAR2(128), procname VARCHAR2(128), argcount NUMBER(10));
