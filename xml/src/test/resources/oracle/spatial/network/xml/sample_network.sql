-- A sample network SAMPLE for the network engine stand-in (its tables: stubs network.sql).
-- Nodes 1-9 lie on a 3 x 3 grid one unit apart (1 at 0,0; 3 at 2,0; 9 at 2,2), 10-12 apart
-- from them: two connected components. Links 101 and 102 (1-2-3) are of level 2; 105 (3 to 6),
-- 108 (4 to 7), 112 (8 to 9, bent) and 114 (11 to 12) are one-way.
CREATE TABLE IF NOT EXISTS SAMPLE_NODE (NODE_ID NUMBER PRIMARY KEY, COST NUMBER,
  ACTIVE VARCHAR(1), X NUMBER, Y NUMBER);
CREATE TABLE IF NOT EXISTS SAMPLE_LINK (LINK_ID NUMBER PRIMARY KEY, START_NODE_ID NUMBER,
  END_NODE_ID NUMBER, COST NUMBER, LINK_LEVEL NUMBER, ACTIVE VARCHAR(1), BIDIRECTED VARCHAR(1),
  ORDINATES DOUBLE PRECISION ARRAY);
CREATE TABLE IF NOT EXISTS SAMPLE_PATH (PATH_ID NUMBER PRIMARY KEY, PATH_NAME VARCHAR(64),
  PATH_TYPE VARCHAR(64), START_NODE_ID NUMBER, END_NODE_ID NUMBER, COST NUMBER,
  SIMPLE VARCHAR(1));
CREATE TABLE IF NOT EXISTS SAMPLE_PATH_LINK (PATH_ID NUMBER, LINK_ID NUMBER, SEQ_NO NUMBER);
CREATE TABLE IF NOT EXISTS SAMPLE_SUBPATH (SUBPATH_ID NUMBER PRIMARY KEY,
  SUBPATH_NAME VARCHAR(64), SUBPATH_TYPE VARCHAR(64), REFERENCE_PATH_ID NUMBER,
  START_LINK_INDEX NUMBER, START_PERCENTAGE NUMBER, END_LINK_INDEX NUMBER,
  END_PERCENTAGE NUMBER, COST NUMBER);
MERGE INTO SAMPLE_NODE KEY (NODE_ID) VALUES
  (1, 0, 'Y', 0, 0), (2, 0, 'Y', 1, 0), (3, 0, 'Y', 2, 0),
  (4, 0, 'Y', 0, 1), (5, 0, 'Y', 1, 1), (6, 0, 'Y', 2, 1),
  (7, 0, 'Y', 0, 2), (8, 0, 'Y', 1, 2), (9, 0, 'Y', 2, 2),
  (10, 0, 'Y', 5, 0), (11, 0, 'Y', 6, 0), (12, 0, 'Y', 6, 1);
MERGE INTO SAMPLE_LINK KEY (LINK_ID) VALUES
  (101, 1, 2, 1, 2, 'Y', 'Y', ARRAY[0, 0, 1, 0]),
  (102, 2, 3, 1, 2, 'Y', 'Y', ARRAY[1, 0, 2, 0]),
  (103, 1, 4, 1.5, 1, 'Y', 'Y', ARRAY[0, 0, 0, 1]),
  (104, 2, 5, 2, 1, 'Y', 'Y', ARRAY[1, 0, 1, 1]),
  (105, 3, 6, 1, 1, 'Y', 'N', ARRAY[2, 0, 2, 1]),
  (106, 4, 5, 1, 1, 'Y', 'Y', ARRAY[0, 1, 1, 1]),
  (107, 5, 6, 1.2, 1, 'Y', 'Y', ARRAY[1, 1, 2, 1]),
  (108, 4, 7, 1, 1, 'Y', 'N', ARRAY[0, 1, 0, 2]),
  (109, 5, 8, 1, 1, 'Y', 'Y', ARRAY[1, 1, 1, 2]),
  (110, 6, 9, 1, 1, 'Y', 'Y', ARRAY[2, 1, 2, 2]),
  (111, 7, 8, 1, 1, 'Y', 'Y', ARRAY[0, 2, 1, 2]),
  (112, 8, 9, 3, 1, 'Y', 'N', ARRAY[1, 2, 1.5, 2.5, 2, 2]),
  (113, 10, 11, 2, 1, 'Y', 'Y', ARRAY[5, 0, 6, 0]),
  (114, 11, 12, 2, 1, 'Y', 'N', ARRAY[6, 0, 6, 1]);
MERGE INTO MDSYS.NETWORK_METADATA KEY (NETWORK) VALUES ('SAMPLE', 'SAMPLE_NODE', 'SAMPLE_LINK',
  'SAMPLE_PATH', 'SAMPLE_PATH_LINK', 'SAMPLE_SUBPATH', NULL);
-- a constraint that keeps searches off one-way links
MERGE INTO MDSYS.NETWORK_CONSTRAINTS KEY (CONSTRAINT_NAME) VALUES
  ('TWO_WAY_ONLY', 'oracle.spatial.network.xml.TwoWayOnlyConstraint');
