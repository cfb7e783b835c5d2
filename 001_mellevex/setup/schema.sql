-- The server's database (MariaDB): the tables the code names through setenv.rec
-- (STUDYTBL=Dcstudy, OBJECTTBL=Dcobject, ...), with the columns it reads and writes.
-- Loaded into a new, empty database by setup-db.sh. Dates are YYYYMMDD, times HHMMSS.

-- studies; the patient/study columns are the DB names of the fields in Dcfields
CREATE TABLE Dcstudy (
  STYIUID varchar(64) NOT NULL PRIMARY KEY,
  PSTYIUID varchar(64),             -- proposed study
  MINSOPIUID varchar(64),           -- main object (Dcobject.SOPIUID)
  NUMOFIMG int NOT NULL DEFAULT 0,
  ORDERNUM varchar(64),
  FOLDER varchar(64) NOT NULL DEFAULT '',
  PID varchar(64),
  PNAME varchar(255),
  PBIRTHDATE varchar(8),
  PSEX varchar(16),
  ACCESSIONNO varchar(64),
  MODALITY varchar(64),
  REFPHYSICIAN varchar(255),
  REFPHYSPHONE varchar(64),
  NAMEOFPHREAD varchar(255),
  PERFPHYSICIAN varchar(255),
  REQPHYSICIAN varchar(255),
  BODYPART varchar(64),
  DESCRIPTION varchar(255),
  INSTITUTION varchar(255),
  STUDYDATE varchar(8),
  SCHEDDATE varchar(8),             -- an order's scheduled date
  SORTDATE varchar(8),              -- the date the lists sort by: the study's, else the scheduled one
  STUDYSTATUS varchar(16),          -- (f215,1002): 0 ordered, -5 cancelled, the PB report codes 50..100
  STUDYSIZE bigint                  -- KB of the study's files
);

-- DICOM objects (files) of the studies
CREATE TABLE Dcobject (
  SOPIUID varchar(64) NOT NULL PRIMARY KEY,
  STYIUID varchar(64) NOT NULL,
  SERIUID varchar(64),
  SOPCLUID varchar(64),
  FNAME varchar(255),
  NOOFFRAMES int,
  MODALITY varchar(16),
  SERDESC varchar(255),
  KEY (STYIUID)
);

-- report interpretations
CREATE TABLE Dcreport (
  INTSOPIUID varchar(64) NOT NULL PRIMARY KEY,
  STYIUID varchar(64),
  ISTATUS varchar(16)
);

-- DICOM devices (peers) and their categories; a device is sent to at HOST:PORT, called AE title AETITLE
CREATE TABLE Dctarget (
  ID varchar(64) NOT NULL PRIMARY KEY,
  HOST varchar(255),
  PORT int,
  AETITLE varchar(16),
  RESOURCENO int,
  CATEGORYID varchar(64)
);
CREATE TABLE Dcdevicecat (
  ID varchar(64) NOT NULL PRIMARY KEY,
  NAME varchar(255),
  PARENTID varchar(64),
  RESOURCENO int
);

-- the task daemon's last known state (Taskd.writeInfo): jobs, sub-jobs, tasks; a job's or sub-job's row
-- joins the values of all its tasks ("1; 2; 3 ...")
CREATE TABLE Taskjob (
  JID varchar(64), SID mediumtext, TID mediumtext, JNA mediumtext, QUE varchar(255),
  RPR varchar(16), BPR mediumtext, PRI mediumtext, SNO varchar(16), TNO mediumtext,
  TYP mediumtext, SCN mediumtext, RES mediumtext, QDATE varchar(8), QTIME varchar(6),
  USR mediumtext, PPE mediumtext, PST mediumtext,
  PNAME mediumtext, PID mediumtext, ACCESSIONNO mediumtext, STUDYDATE mediumtext, DESCRIPTION mediumtext
);
CREATE TABLE Tasksubjob LIKE Taskjob;
CREATE TABLE Tasktask LIKE Taskjob;

-- lists of the table pages: a user's named fields, filters and sort of a page (mellevex.lists.ListSaveForm)
CREATE TABLE Dclist (
  ID int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  USERID varchar(64) NOT NULL,
  URL varchar(255) NOT NULL,
  NAME varchar(255) NOT NULL,
  PARAMS varchar(4096)
);

-- referring physicians of the scheduler
CREATE TABLE Schreferrer (
  REFERRERID varchar(64) NOT NULL PRIMARY KEY,
  REFERRERNAME varchar(255),
  FAX varchar(64)
);

-- users: person name, the server a user is restricted to
CREATE TABLE Access (
  ID varchar(64) NOT NULL PRIMARY KEY,
  NAME varchar(255),
  RESTRICTSERVER varchar(255)
);

-- fields: code, DB column(s) (date,time for a date/time field), type code (mellevex.types.IMType<TYPE>),
-- name in the headers of tables and forms, DICOM tag(s) (gggg,eeee, several joined by _), the tables whose
-- column(s) an edit changes (comma-separated), modification: A edited hard, R soft (reversible), N never
CREATE TABLE Dcfields (
  ID varchar(16) NOT NULL PRIMARY KEY,
  DBNAME varchar(255) NOT NULL,
  TYPE varchar(16) NOT NULL DEFAULT '',
  NAME varchar(255),
  TAG varchar(64) NOT NULL DEFAULT '',
  TABLES varchar(64) NOT NULL DEFAULT '',
  MODFLAG char(1) NOT NULL DEFAULT 'N'
);
-- types: code and name
CREATE TABLE Dctypes (
  ID varchar(16) NOT NULL PRIMARY KEY,
  NAME varchar(255)
);

INSERT INTO Dcfields (ID, DBNAME, TYPE) VALUES
  ('PAID','PID',''), ('PANM','PNAME','PN'), ('PDOB','PBIRTHDATE','DA'), ('PSEX','PSEX',''),
  ('ACCN','ACCESSIONNO',''), ('MODY','MODALITY',''), ('PHRF','REFPHYSICIAN','PN'),
  ('PHRD','NAMEOFPHREAD','PN'), ('PHPR','PERFPHYSICIAN','PN'), ('PHRR','REQPHYSICIAN','PN'),
  ('BDYP','BODYPART',''), ('DSCR','DESCRIPTION',''), ('INSN','INSTITUTION',''), ('SYDT','STUDYDATE','DA'),
  ('DCID','ID',''), ('DCNA','NAME',''), ('DCPA','PARENTID',''), ('DCRN','RESOURCENO',''),
  ('1JID','JID',''), ('1SID','SID',''), ('1TID','TID',''), ('1JNA','JNA',''), ('1QUE','QUE','qu'),
  ('1RPR','RPR',''), ('1BPR','BPR',''), ('1PRI','PRI',''), ('1SNO','SNO',''), ('1TNO','TNO',''),
  ('1TYP','TYP',''), ('1SCN','SCN',''), ('1RES','RES',''), ('1DAT','QDATE,QTIME','DA_TM'),
  ('1USE','USR',''), ('1PPE','PPE',''), ('1PST','PST',''),
  ('MODA','MODALITY',''), ('SRDS','SERDESC',''), ('STAT','STUDYSTATUS',''), ('SCHD','SCHEDDATE','DA'),
  ('DATE','SORTDATE','DA'), ('STUI','STYIUID','');
UPDATE Dcfields SET NAME = ELT(FIELD(ID, 'PAID','PANM','ACCN','SYDT','DSCR','1JID','1SID','1TID','1JNA','1QUE',
  '1RPR','1BPR','1PRI','1SNO','1TNO','1TYP','1SCN','1RES','1DAT','1USE','1PPE','1PST'),
  'Patient ID','Patient Name','Accession No.','Study Date','Description','Job','Sub-job','Task','Job Name','Queue',
  'Rel. Priority','Base Priority','Priority','Sub-jobs','Tasks','Type','Command','Resources','Date','User','Peer','Study');
UPDATE Dcfields SET NAME = ELT(FIELD(ID, 'PDOB','PSEX','MODY','PHRF','PHRD','PHPR','PHRR','BDYP','INSN','MODA','SRDS',
  'STAT','SCHD','DATE','STUI'), 'Birth Date','Sex','Modality','Referring Physician','Reading Physician',
  'Performing Physician','Requesting Physician','Body Part','Institution','Series Modality','Series Description',
  'Status','Scheduled Date','Date','Study UID'), TABLES = 'Dcstudy', MODFLAG = 'A'
  WHERE ID IN ('PDOB','PSEX','MODY','PHRF','PHRD','PHPR','PHRR','BDYP','INSN','MODA','SRDS','STAT','SCHD','DATE','STUI');
UPDATE Dcfields SET TABLES = 'Dcstudy', MODFLAG = 'A' WHERE ID IN ('PAID','PANM','ACCN','DSCR','SYDT');
UPDATE Dcfields SET TABLES = 'Dcobject' WHERE ID IN ('MODA','SRDS');
UPDATE Dcfields SET MODFLAG = 'R' WHERE ID IN ('PHRF','PHRD','PHPR','PHRR');
UPDATE Dcfields SET MODFLAG = 'N' WHERE ID IN ('DATE','STUI');
UPDATE Dcfields SET TAG = ELT(FIELD(ID, 'PAID','PANM','PDOB','PSEX','ACCN','MODY','MODA','PHRF','PHRD','PHPR','PHRR',
  'BDYP','DSCR','INSN','SYDT','SRDS','STAT','SCHD','STUI'), '0010,0020','0010,0010','0010,0030','0010,0040',
  '0008,0050','0008,0061','0008,0060','0008,0090','0008,1060','0008,1050','0032,1032','0018,0015','0008,1030',
  '0008,0080','0008,0020','0008,103e','f215,1002','0040,0002','0020,000d') WHERE TABLES <> '' AND ID <> 'DATE';
INSERT INTO Dctypes (ID, NAME) VALUES
  ('', 'Text'), ('PN', 'Person name'), ('DA', 'Date'), ('TM', 'Time'), ('DA_TM', 'Date and time'),
  ('qu', 'Queue status'), ('ll', 'Log level'), ('si', 'Report status'), ('re', 'Remote server');
-- the phone (fax) number of the referring physician (the fax action's default study field)
INSERT INTO Dcfields (ID, DBNAME, TYPE, NAME) VALUES ('RPPH','REFPHYSPHONE','','Referring Physician Phone');
