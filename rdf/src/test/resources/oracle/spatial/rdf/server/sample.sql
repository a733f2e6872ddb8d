-- A small sample model FAMILY in the stand-in's RDF store: four people, their names, ages (typed
-- literals), whom they know, and a greeting with a language tag; a student taught by a teacher,
-- known only through the class hierarchy and a property's domain; ex:robert, the same as ex:bob
-- (the clique table RDFCL_FAMILY). Loading it again replaces it.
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
    ('<http://example.org/dave>', '<http://example.org/name>', '"Dave"'),
    ('<http://example.org/Student>', '<http://www.w3.org/2000/01/rdf-schema#subClassOf>', '<http://example.org/Person>'),
    ('<http://example.org/teaches>', '<http://www.w3.org/2000/01/rdf-schema#domain>', '<http://example.org/Teacher>'),
    ('<http://example.org/erin>', '<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>', '<http://example.org/Student>'),
    ('<http://example.org/frank>', '<http://example.org/teaches>', '<http://example.org/erin>')) T(S, P, O);
CREATE TABLE IF NOT EXISTS MDSYS.RDFCL_FAMILY (VALUE_ID NUMBER(38), CLIQUE_ID NUMBER(38));
DELETE FROM MDSYS.RDFCL_FAMILY;
INSERT INTO MDSYS.RDFCL_FAMILY
  SELECT RDF_APIS_INTERNAL.CREATENODE('http://example.org/robert'),
    RDF_APIS_INTERNAL.CREATENODE('http://example.org/bob');
