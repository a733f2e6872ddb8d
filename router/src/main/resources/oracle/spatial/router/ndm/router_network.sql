-- The router's road network for the network engine, on the tables of the partitioning in
-- the connected user's schema: the nodes with their partitions, the links with their travel time
-- in seconds as cost (length in metres, speed limit in km/h) and the highway (super) links at
-- level 2. It is registered as ROUTER.
CREATE OR REPLACE VIEW router_node AS
  SELECT vertex_id node_id, 0 cost, 'Y' active, x, y, p_id partition_id FROM node_part;
CREATE OR REPLACE VIEW router_link AS
  SELECT edge_id link_id, source_id start_node_id, target_id end_node_id,
         length * 3.6 / speed_limit cost,
         CASE WHEN edge_id IN (SELECT edge_id FROM super_edge_ids) THEN 2 ELSE 1 END link_level,
         'Y' active, 'N' bidirected, CAST(NULL AS DOUBLE PRECISION ARRAY) ordinates
  FROM edge_part;
MERGE INTO MDSYS.NETWORK_METADATA (NETWORK, NODE_TABLE_NAME, LINK_TABLE_NAME) KEY (NETWORK)
  VALUES ('ROUTER', 'ROUTER_NODE', 'ROUTER_LINK');
