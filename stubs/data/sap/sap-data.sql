-- An example state of an SAP system for the SAP system stand-in (stubs.sap.SapServer), loaded after
-- stubs/src/main/resources/stubs/sap/sap-schema.sql:
--   org.h2.tools.RunScript -url jdbc:h2:tcp://127.0.0.1:3300/sap -user sa -script sap-data.sql
-- The events (logs, transports, OData requests, process chain runs) are dated a few minutes
-- before the script runs, so that the tests' next measure period sees them; run it again for
-- fresh ones. Logon: client 001, user EGMON, password secret.

DELETE FROM T000; DELETE FROM USR02; DELETE FROM RFCSI; DELETE FROM CCMS_MTE;
DELETE FROM BALHDR; DELETE FROM BALM; DELETE FROM BALOBJT; DELETE FROM BALSUBT;
DELETE FROM TSP03D; DELETE FROM TSP0A; DELETE FROM E070; DELETE FROM E071; DELETE FROM TMSBUFFER;
DELETE FROM KO100; DELETE FROM DD07T; DELETE FROM "/IWFND/SU_STATS"; DELETE FROM TSTCT;
DELETE FROM RSPCLOGCHAIN; DELETE FROM RSPCPROCESSLOG;

INSERT INTO T000 VALUES ('000', 'SAP AG'), ('001', 'Development');
INSERT INTO USR02 VALUES ('001', 'EGMON', 'secret');
-- the system's clock is the H2 server's
INSERT INTO RFCSI (RFCHOST, RFCSYSID, RFCDEST, RFCSAPRL, RFCDBSYS, RFCTZONE, RFCHOST2) VALUES ('sapdev', 'DEV', 'sapdev_DEV_00',
    '753', 'HDB', CAST(EXTRACT(TIMEZONE_HOUR FROM CURRENT_TIMESTAMP) * 3600 + EXTRACT(TIMEZONE_MINUTE FROM CURRENT_TIMESTAMP) * 60 AS VARCHAR), 'sapdev');

-- CCMS: the enqueue server's performance attributes (MTCLASS 100) under the object "Enqueue"
INSERT INTO CCMS_MTE VALUES
 ('DEV', 'sapdev_DEV_00', '010', '0000000101', '050', '0000000101', '0000000001', 'Enqueue', 'Enqueue', NULL),
 ('DEV', 'sapdev_DEV_00', '010', '0000000102', '100', '0000000102', '0000000002', 'Enqueue', 'EnqueueFreq', 42),
 ('DEV', 'sapdev_DEV_00', '010', '0000000103', '100', '0000000103', '0000000003', 'Enqueue', 'QueueLength', 3),
 ('DEV', 'sapdev_DEV_00', '010', '0000000104', '100', '0000000104', '0000000004', 'Enqueue', 'Owner Names Actual Utilisation', 12),
 ('DEV', 'sapdev_DEV_00', '010', '0000000105', '100', '0000000105', '0000000005', 'Enqueue', 'Granule Arguments Actual Utilisation', 7),
 ('DEV', 'sapdev_DEV_00', '010', '0000000106', '100', '0000000106', '0000000006', 'Enqueue', 'Granule Entries Actual Utilisation', 9),
 ('DEV', 'sapdev_DEV_00', '010', '0000000107', '100', '0000000107', '0000000007', 'Enqueue', 'Enqueue Request Errors', 2),
 ('DEV', 'sapdev_DEV_00', '010', '0000000108', '100', '0000000108', '0000000008', 'Enqueue', 'Dequeue Request Errors', 1),
 ('DEV', 'sapdev_DEV_00', '010', '0000000109', '100', '0000000109', '0000000009', 'Dialog', 'ResponseTime', 350);

-- application log: two logs two minutes ago, one with an error and a warning, one with infos
INSERT INTO BALOBJT VALUES ('EN', 'CRM', 'CRM Middleware'), ('EN', 'SD', 'Sales and Distribution');
INSERT INTO BALSUBT VALUES ('EN', 'CRM', 'UPLOAD', 'Upload of business partners');
INSERT INTO BALHDR (MANDANT, LOGNUMBER, OBJECT, SUBOBJECT, EXTNUMBER, ALDATE, ALTIME, ALUSER, ALTCODE, ALPROG, ALMODE, PROBCLASS,
    MSG_CNT_AL, MSG_CNT_E, MSG_CNT_W, MSG_CNT_I, MSG_CNT_P1, MSG_CNT_P2, MSG_CNT_P4) VALUES
 ('001', '00000000000000100001', 'CRM', 'UPLOAD', 'BP-4711', FORMATDATETIME(DATEADD(MINUTE, -2, CURRENT_TIMESTAMP), 'yyyyMMdd'),
  FORMATDATETIME(DATEADD(MINUTE, -2, CURRENT_TIMESTAMP), 'HHmmss'), 'BATCHUSER', 'SMQ2', 'SAPLCRM_UPLOAD', 'B', '1', 2, 1, 1, 0, 1, 1, 0),
 ('001', '00000000000000100002', 'SD', '', '', FORMATDATETIME(DATEADD(MINUTE, -2, CURRENT_TIMESTAMP), 'yyyyMMdd'),
  FORMATDATETIME(DATEADD(MINUTE, -2, CURRENT_TIMESTAMP), 'HHmmss'), 'EGMON', 'VA01', 'SAPMV45A', 'D', '4', 2, 0, 0, 2, 0, 0, 2);
INSERT INTO BALM VALUES
 ('001', '00000000000000100001', '000001', 'E', 'CRM_BUPA', '012', 'Business partner 4711 could not be locked'),
 ('001', '00000000000000100001', '000002', 'W', 'CRM_BUPA', '044', 'Address of business partner 4711 is incomplete'),
 ('001', '00000000000000100002', '000001', 'I', 'V1', '311', 'Standard Order 4969 has been saved'),
 ('001', '00000000000000100002', '000002', 'I', 'V1', '312', 'Delivery 80015 created');

-- spool devices
INSERT INTO TSP0A VALUES ('SAPWIN', 'Windows printing via SAPlpd'), ('POST2', 'PostScript level 2');
INSERT INTO TSP03D (NAME, PATYPE, CHGNAME1, CHGTSTMP1, CHGSAPREL1, CHGSAPSYS1, PAMODEL, PACLASS, PADISABLED, PAMETHOD,
    PALPDHOST, PAREADTIME, PACRYPTMOD, PRINTMODE) VALUES
 ('LP01', 'SAPWIN', 'ADMIN', '20240131093000', '753', 'DEV', 'Frontend', '', '', 'F', '', '300', '', 'D'),
 ('PS10', 'POST2', 'ADMIN', '20231115170510', '753', 'DEV', 'HP LaserJet', 'P', 'X', 'L', 'printhost', '', 'R', '');

-- transports: one request released a minute ago, with two objects, and its import buffer entry
INSERT INTO E070 VALUES ('DEVK900123', 'K', 'R', 'QAS', 'SYST', 'DEVELOPER',
    FORMATDATETIME(DATEADD(MINUTE, -1, CURRENT_TIMESTAMP), 'yyyyMMdd'), FORMATDATETIME(DATEADD(MINUTE, -1, CURRENT_TIMESTAMP), 'HHmmss'), '');
INSERT INTO E071 VALUES ('DEVK900123', '000001', 'R3TR', 'PROG', 'ZSALES_REPORT', '', 'X', ''),
 ('DEVK900123', '000002', 'LIMU', 'REPS', 'ZSALES_REPORT_F01', '', 'X', '');
INSERT INTO TMSBUFFER VALUES ('QAS', 'DEVK900123', '100', '001', 'Sales report');
INSERT INTO KO100 VALUES ('E', 'R3TR', 'PROG', 'Program'), ('E', 'LIMU', 'REPS', 'Report source code');
INSERT INTO DD07T VALUES ('PGMID', 'E', 'A', '0001', '0000', 'Main object', 'R3TR'), ('PGMID', 'E', 'A', '0002', '0000', 'Sub-object', 'LIMU');

-- SAP Gateway: three OData requests a minute ago (time stamps UTC)
INSERT INTO TSTCT VALUES ('E', '/IWFND/MAINT_SERVICE', 'Activate and Maintain Services');
INSERT INTO "/IWFND/SU_STATS" VALUES
 ('001', 'A1', 'ZSALES_SRV', '/SAP/', '0001', 'Read Feed', 'SalesOrder', 180, 10, 5, 100, 40, 20, 3, 60, 800, 5200, 25, 'ALICE', '', 0,
  'json', 'Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36',
  '/sap/opu/odata/sap/ZSALES_SRV/SalesOrderSet?$', CAST(FORMATDATETIME(DATEADD(MINUTE, -1, CURRENT_TIMESTAMP), 'yyyyMMddHHmmss', 'en', 'UTC') || '.1000000' AS DECIMAL(21, 7))),
 ('001', 'A2', 'ZSALES_SRV', '/SAP/', '0001', 'Read Entry', 'SalesOrder', 90, 8, 4, 50, 20, 10, 2, 30, 600, 1500, 1, 'ALICE', '', 0,
  'json', 'Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1',
  '/sap/opu/odata/sap/ZSALES_SRV/SalesOrderSet(''4969'')', CAST(FORMATDATETIME(DATEADD(MINUTE, -1, CURRENT_TIMESTAMP), 'yyyyMMddHHmmss', 'en', 'UTC') || '.2000000' AS DECIMAL(21, 7))),
 ('001', 'A3', 'ZHR_SRV', '/SAP/', '0001', 'Metadata', '', 40, 6, 2, 20, 10, 2, 1, 12, 300, 9000, 0, 'BOB', '', 0,
  'xml', 'Mozilla/5.0 (X11; Linux x86_64; rv:121.0) Gecko/20100101 Firefox/121.0',
  '/sap/opu/odata/sap/ZHR_SRV/$metadata', CAST(FORMATDATETIME(DATEADD(MINUTE, -1, CURRENT_TIMESTAMP), 'yyyyMMddHHmmss', 'en', 'UTC') || '.3000000' AS DECIMAL(21, 7)));

-- BW: a run of the chain ZSALES_DAILY whose processes ended a minute ago, one with errors
INSERT INTO RSPCLOGCHAIN VALUES ('ZSALES_DAILY', 'RUN001', FORMATDATETIME(DATEADD(MINUTE, -5, CURRENT_TIMESTAMP), 'yyyyMMdd'),
    FORMATDATETIME(DATEADD(MINUTE, -5, CURRENT_TIMESTAMP), 'HHmmss'), 'R');
INSERT INTO RSPCPROCESSLOG VALUES
 ('RUN001', 'TRIGGER', 'ZSALES_START', 'I001', CAST(FORMATDATETIME(DATEADD(MINUTE, -5, CURRENT_TIMESTAMP), 'yyyyMMddHHmmss', 'en', 'UTC') AS DECIMAL(15, 0)),
  CAST(FORMATDATETIME(DATEADD(MINUTE, -1, CURRENT_TIMESTAMP), 'yyyyMMddHHmmss', 'en', 'UTC') AS DECIMAL(15, 0)), 'G'),
 ('RUN001', 'LOADING', 'ZSALES_LOAD', 'I002', CAST(FORMATDATETIME(DATEADD(MINUTE, -4, CURRENT_TIMESTAMP), 'yyyyMMddHHmmss', 'en', 'UTC') AS DECIMAL(15, 0)),
  CAST(FORMATDATETIME(DATEADD(MINUTE, -1, CURRENT_TIMESTAMP), 'yyyyMMddHHmmss', 'en', 'UTC') AS DECIMAL(15, 0)), 'G'),
 ('RUN001', 'DTP_LOAD', 'ZSALES_DTP', 'I003', CAST(FORMATDATETIME(DATEADD(MINUTE, -3, CURRENT_TIMESTAMP), 'yyyyMMddHHmmss', 'en', 'UTC') AS DECIMAL(15, 0)),
  CAST(FORMATDATETIME(DATEADD(MINUTE, -1, CURRENT_TIMESTAMP), 'yyyyMMddHHmmss', 'en', 'UTC') AS DECIMAL(15, 0)), 'R');
