-- A small sample model FAMILY in the stand-in's RDF store: four people, their names, ages (typed
-- literals), whom they know, and a greeting with a language tag. Loading it again replaces it.
DELETE FROM MDSYS.RDF_LINK$ WHERE MODEL_ID = 1;
MERGE INTO MDSYS.RDF_MODEL_INTERNAL$ KEY (MODEL_ID) VALUES (1, 'FAMILY');
CREATE OR REPLACE VIEW MDSYS."RDFM_FAMILY" AS
  SELECT START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID, CTXT2
  FROM MDSYS.RDF_LINK$ WHERE MODEL_ID = 1;
INSERT INTO MDSYS.RDF_LINK$ (MODEL_ID, START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID)
  SELECT 1, RDF_APIS_INTERNAL.CREATENODE(S), RDF_APIS_INTERNAL.CREATENODE(P),
    RDF_APIS_INTERNAL.CREATENODE(O), RDF_APIS_INTERNAL.CREATENODE(O)
  FROM (VALUES
    ('<http://example.org/alice>', '<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>', '<http://example.org/Person>'),
    ('<http://example.org/alice>', '<http://example.org/name>', '"Alice"'),
    ('<http://example.org/alice>', '<http://example.org/age>', '"34"^^<http://www.w3.org/2001/XMLSchema#integer>'),
    ('<http://example.org/alice>', '<http://example.org/knows>', '<http://example.org/bob>'),
    ('<http://example.org/bob>', '<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>', '<http://example.org/Person>'),
    ('<http://example.org/bob>', '<http://example.org/name>', '"Bob"'),
    ('<http://example.org/bob>', '<http://example.org/age>', '"27"^^<http://www.w3.org/2001/XMLSchema#integer>'),
    ('<http://example.org/bob>', '<http://example.org/knows>', '<http://example.org/carol>'),
    ('<http://example.org/carol>', '<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>', '<http://example.org/Person>'),
    ('<http://example.org/carol>', '<http://example.org/name>', '"Carol"'),
    ('<http://example.org/carol>', '<http://example.org/age>', '"41"^^<http://www.w3.org/2001/XMLSchema#integer>'),
    ('<http://example.org/carol>', '<http://example.org/greeting>', '"Bonjour"@fr'),
    ('<http://example.org/dave>', '<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>', '<http://example.org/Person>'),
    ('<http://example.org/dave>', '<http://example.org/name>', '"Dave"')) T(S, P, O);
