-- Tables of the network engine stand-in (oracle.spatial.network.lod), made by
-- stubs.database.Database when it first opens the stand-in database.

-- Networks by name, with the tables holding each. Those tables have these columns:
--   node:      NODE_ID, COST, ACTIVE ('Y'/'N'), X, Y
--   link:      LINK_ID, START_NODE_ID, END_NODE_ID, COST, LINK_LEVEL (1 the base level, higher
--              levels lie on the lower ones too), ACTIVE, BIDIRECTED ('Y'/'N'), ORDINATES (the
--              line's x, y, x, y, ... from start to end node)
--   path:      PATH_ID, PATH_NAME, PATH_TYPE, START_NODE_ID, END_NODE_ID, COST, SIMPLE ('Y'/'N')
--   path link: PATH_ID, LINK_ID, SEQ_NO
--   sub-path:  SUBPATH_ID, SUBPATH_NAME, SUBPATH_TYPE, REFERENCE_PATH_ID, START_LINK_INDEX,
--              START_PERCENTAGE, END_LINK_INDEX, END_PERCENTAGE, COST
--   component: NODE_ID, LINK_LEVEL, COMPONENT_ID (optional: the stored connected components)
CREATE TABLE IF NOT EXISTS MDSYS.NETWORK_METADATA (
  NETWORK VARCHAR(128) PRIMARY KEY,
  NODE_TABLE_NAME VARCHAR(128) NOT NULL,
  LINK_TABLE_NAME VARCHAR(128) NOT NULL,
  PATH_TABLE_NAME VARCHAR(128),
  PATH_LINK_TABLE_NAME VARCHAR(128),
  SUBPATH_TABLE_NAME VARCHAR(128),
  COMPONENT_TABLE_NAME VARCHAR(128));

-- Network constraints by name: the Java class (an LODNetworkConstraint) a search loads.
CREATE TABLE IF NOT EXISTS MDSYS.NETWORK_CONSTRAINTS (
  CONSTRAINT_NAME VARCHAR(128) PRIMARY KEY,
  CLASS_NAME VARCHAR(512) NOT NULL);
