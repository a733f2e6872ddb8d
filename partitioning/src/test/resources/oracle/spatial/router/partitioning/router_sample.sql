-- A small road network in three partitions: a grid of 6 x 3 nodes 0.01 degrees apart, two
-- columns per partition, every neighbour joined by an edge each way (edge id: start id * 100 + end
-- id). The middle row is a highway (function class 1); node 9 is a divided crossing that the
-- edge from 8 enters; a few edges have truck restrictions.
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (1, -122.40, 37.78, 1);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (2, -122.39, 37.78, 1);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (3, -122.38, 37.78, 2);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (4, -122.37, 37.78, 2);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (5, -122.36, 37.78, 3);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (6, -122.35, 37.78, 3);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (7, -122.40, 37.79, 1);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (8, -122.39, 37.79, 1);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (9, -122.38, 37.79, 2);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (10, -122.37, 37.79, 2);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (11, -122.36, 37.79, 3);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (12, -122.35, 37.79, 3);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (13, -122.40, 37.80, 1);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (14, -122.39, 37.80, 1);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (15, -122.38, 37.80, 2);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (16, -122.37, 37.80, 2);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (17, -122.36, 37.80, 3);
INSERT INTO node_part (vertex_id, x, y, p_id) VALUES (18, -122.35, 37.80, 3);

INSERT INTO edge_part (edge_id, source_id, target_id, source_p_id, target_p_id,
                       length, speed_limit, func_class)
  SELECT a.vertex_id * 100 + b.vertex_id, a.vertex_id, b.vertex_id, a.p_id, b.p_id,
         CASE WHEN a.y = b.y THEN 880 ELSE 1110 END,
         CASE WHEN a.y = 37.79 AND b.y = 37.79 THEN 100 ELSE 50 END,
         CASE WHEN a.y = 37.79 AND b.y = 37.79 THEN 1 ELSE 5 END
  FROM node_part a, node_part b
  WHERE ABS(a.x - b.x) + ABS(a.y - b.y) BETWEEN 0.005 AND 0.015;
UPDATE node_part n SET
  outedges = (SELECT ARRAY_AGG(edge_id ORDER BY edge_id) FROM edge_part WHERE source_id = n.vertex_id),
  inedges = (SELECT ARRAY_AGG(edge_id ORDER BY edge_id) FROM edge_part WHERE target_id = n.vertex_id);

INSERT INTO super_node_ids SELECT vertex_id FROM node_part WHERE y = 37.79;
INSERT INTO super_edge_ids SELECT edge_id FROM edge_part WHERE func_class = 1;

INSERT INTO restricted_nodes SELECT vertex_id, inedges, outedges FROM node_part WHERE vertex_id = 9;
INSERT INTO restricted_edges
  SELECT e.edge_id, CASE WHEN e.edge_id = 809 THEN '2' ELSE 'N' END,
         a.x, a.y, b.x, b.y, a.x, a.y, b.x, b.y
  FROM edge_part e, node_part a, node_part b
  WHERE 9 IN (e.source_id, e.target_id) AND a.vertex_id = e.source_id AND b.vertex_id = e.target_id;

-- Highway 10 -> 11 carries 40 t at most; 2 -> 3 is closed to trucks; 15 -> 16 to trailers and is
-- 4 m high; 17 -> 18 takes trucks up to 20 m long.
INSERT INTO router_partitioned_truck_data VALUES (0, 1011, 20, 0, 40);
INSERT INTO router_partitioned_truck_data VALUES (1, 203, 50, 21, 0);
INSERT INTO router_partitioned_truck_data VALUES (2, 1516, 10, 0, 4);
INSERT INTO router_partitioned_truck_data VALUES (2, 1516, 50, 22, 0);
INSERT INTO router_partitioned_truck_data VALUES (3, 1718, 30, 0, 20);
