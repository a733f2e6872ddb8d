-- Session packages the parts call, made by stubs.database.Database after mdsys.sql (functions in
-- stubs.database.Sessions).
CREATE SCHEMA IF NOT EXISTS DBMS_WM;
CREATE ALIAS IF NOT EXISTS DBMS_WM.GOTOWORKSPACE FOR 'stubs.database.Sessions.gotoWorkspace';
CREATE SCHEMA IF NOT EXISTS DBMS_SESSION;
CREATE ALIAS IF NOT EXISTS DBMS_SESSION.UNIQUE_SESSION_ID
  FOR 'stubs.database.Sessions.uniqueSessionId';
