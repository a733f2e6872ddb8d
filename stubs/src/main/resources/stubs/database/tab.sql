-- The vendor's number collection type and its TAB view, made by stubs.database.Database beside
-- mdsys.sql (its LOB functions are SQL text rules, stubs.database.SqlText).
CREATE DOMAIN IF NOT EXISTS MDSYS.NUM_ARRAY AS NUMBER ARRAY;

-- The tables and views of the session's schema.
CREATE OR REPLACE VIEW PUBLIC.TAB AS
  SELECT TABLE_NAME TNAME, CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END TABTYPE
  FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA;
