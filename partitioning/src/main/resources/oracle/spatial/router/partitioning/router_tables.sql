-- The tables the partitioning procedures read, in the connected user's schema, and the procedures
-- themselves as functions of the database (called from SQL, e.g. CALL PARTITION_ROUTER('p.log')).
-- The road network split into partitions: nodes with their adjacent edges, directed edges with
-- the partitions of their ends, and the ids of the highway (super) nodes and edges.
CREATE TABLE node_part (
  vertex_id  NUMBER PRIMARY KEY,
  x          NUMBER,
  y          NUMBER,
  outedges   MDSYS.NUM_ARRAY,
  inedges    MDSYS.NUM_ARRAY,
  p_id       NUMBER);
CREATE TABLE edge_part (
  edge_id            NUMBER PRIMARY KEY,
  source_id          NUMBER NOT NULL,
  target_id          NUMBER NOT NULL,
  source_p_id        NUMBER NOT NULL,
  target_p_id        NUMBER NOT NULL,
  length             NUMBER,
  speed_limit        NUMBER,
  func_class         NUMBER,
  turn_restrictions  MDSYS.NUM_ARRAY);
CREATE TABLE super_node_ids (node_id NUMBER PRIMARY KEY);
CREATE TABLE super_edge_ids (edge_id NUMBER PRIMARY KEY);

-- Nodes where turns are restricted, and the first and last two vertices of their edges; a divider
-- starting with 1 (out edges), 2 (in edges) or A (both) marks a divided road.
CREATE TABLE restricted_nodes (
  node_id   NUMBER PRIMARY KEY,
  inedges   MDSYS.NUM_ARRAY NOT NULL,
  outedges  MDSYS.NUM_ARRAY NOT NULL);
CREATE TABLE restricted_edges (
  edge_id  NUMBER PRIMARY KEY,
  divider  VARCHAR2(1) NOT NULL,
  startx1  NUMBER, starty1 NUMBER, startx2 NUMBER, starty2 NUMBER,
  endx1    NUMBER, endy1   NUMBER, endx2   NUMBER, endy2   NUMBER);

-- Truck restrictions by partition and edge: main type (10 height, 20 weight, 21 weight per axle,
-- 30 length, 40 width, 50 legal for the sub type: 21 truck, 22 trailer, 27 resident, 28 delivery,
-- 29 public) and its value.
CREATE TABLE router_partitioned_truck_data (
  partition_id  NUMBER NOT NULL,
  edge_id       NUMBER NOT NULL,
  maintype      NUMBER NOT NULL,
  subtype       NUMBER NOT NULL,
  value         NUMBER);

-- The partitions that partition_router writes: one row per partition, its nodes and edges in one
-- BLOB (partition 0 holds the highway network).
CREATE TABLE new_partition (
  partition_id                 NUMBER,
  subnetwork                   BLOB,
  num_nodes                    NUMBER,
  num_non_boundary_edges       NUMBER,
  num_outgoing_boundary_edges  NUMBER,
  num_incoming_boundary_edges  NUMBER);

-- The published network that validatePartition and dumpPartition read: the partitions, and each
-- node and edge with its partition (an edge's is its start's).
CREATE VIEW partition AS SELECT * FROM new_partition;
CREATE VIEW node AS SELECT vertex_id node_id, p_id partition_id FROM node_part;
CREATE VIEW edge AS
  SELECT edge_id, source_p_id partition_id, func_class, length, speed_limit FROM edge_part;

CREATE ALIAS BUILD_TURN_RESTRICTIONS
  FOR 'oracle.spatial.router.partitioning.TurnRestriction.buildTurnRestrictions';
CREATE ALIAS PARTITION_ROUTER
  FOR 'oracle.spatial.router.partitioning.ElocationPartition.partition_router';
CREATE ALIAS VALIDATE_PARTITION
  FOR 'oracle.spatial.router.partitioning.ElocationPartition.validatePartition';
CREATE ALIAS DUMP_PARTITION
  FOR 'oracle.spatial.router.partitioning.ElocationPartition.dumpPartition';
CREATE ALIAS CREATE_TRUCKING_USER_DATA
  FOR 'oracle.spatial.router.partitioning.ElocationPartition.create_trucking_user_data';
