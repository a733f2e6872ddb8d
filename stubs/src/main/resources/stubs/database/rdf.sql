-- The vendor's RDF store as the RDF parts' SQL reads and calls it, made by stubs.database.Database
-- after mdsys.sql: the values (URIs, blank nodes, literals) with their ids, the triples of every
-- model as ids, and the functions of the RDF packages (stubs.database.Rdf). A model M is read
-- through its view MDSYS."RDFM_M" over RDF_LINK$.
CREATE SEQUENCE IF NOT EXISTS MDSYS.RDF_VALUE_ID_SEQ;
CREATE TABLE IF NOT EXISTS MDSYS.RDF_VALUE$ (
  VALUE_ID NUMBER(38) PRIMARY KEY,
  VALUE_NAME VARCHAR2(4000) NOT NULL,
  VALUE_TYPE VARCHAR2(10) NOT NULL,
  VNAME_PREFIX VARCHAR2(4000),
  VNAME_SUFFIX VARCHAR2(512),
  LITERAL_TYPE VARCHAR2(4000),
  LANGUAGE_TYPE VARCHAR2(80),
  LONG_VALUE CLOB);
CREATE INDEX IF NOT EXISTS MDSYS.RDF_VAL_NAMETYLITLNG_IDX
  ON MDSYS.RDF_VALUE$ (VALUE_NAME, VALUE_TYPE, LITERAL_TYPE, LANGUAGE_TYPE);
CREATE INDEX IF NOT EXISTS MDSYS.RDF_VAL_PREFIX_IDX ON MDSYS.RDF_VALUE$ (VNAME_PREFIX, VNAME_SUFFIX);
CREATE TABLE IF NOT EXISTS MDSYS.RDF_LINK$ (
  MODEL_ID NUMBER(38) NOT NULL,
  START_NODE_ID NUMBER(38) NOT NULL,
  P_VALUE_ID NUMBER(38) NOT NULL,
  CANON_END_NODE_ID NUMBER(38) NOT NULL,
  END_NODE_ID NUMBER(38) NOT NULL,
  CTXT2 VARCHAR2(4000));
CREATE TABLE IF NOT EXISTS MDSYS.RDF_MODEL_INTERNAL$ (
  MODEL_ID NUMBER(38) PRIMARY KEY,
  MODEL_NAME VARCHAR2(128) NOT NULL UNIQUE);
-- Only read as an empty source of NULL.
CREATE TABLE IF NOT EXISTS MDSYS.RDF_NAMESPACE$ (NAMESPACE_ID NUMBER(38), NAME VARCHAR2(4000));

CREATE SCHEMA IF NOT EXISTS RDF_APIS;
CREATE SCHEMA IF NOT EXISTS RDF_APIS_INTERNAL;
CREATE SCHEMA IF NOT EXISTS SEM_APIS;
CREATE ALIAS IF NOT EXISTS RDF_APIS.VALUE_NAME_PREFIX DETERMINISTIC
  FOR 'stubs.database.Rdf.valueNamePrefix';
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.CREATENODE FOR 'stubs.database.Rdf.createNode';
CREATE ALIAS IF NOT EXISTS SEM_APIS."GETV$NUMERICVAL" DETERMINISTIC
  FOR 'stubs.database.Rdf.numericValue';
CREATE ALIAS IF NOT EXISTS SEM_APIS."GETV$STRINGVAL" DETERMINISTIC
  FOR 'stubs.database.Rdf.stringValue';
CREATE ALIAS IF NOT EXISTS SEM_APIS."GETV$DATEVAL" DETERMINISTIC
  FOR 'stubs.database.Rdf.dateValue';
CREATE ALIAS IF NOT EXISTS SEM_APIS."GETV$BOOLEANVAL" DETERMINISTIC
  FOR 'stubs.database.Rdf.booleanValue';
CREATE ALIAS IF NOT EXISTS SEM_APIS."GETV$EBVVAL" DETERMINISTIC
  FOR 'stubs.database.Rdf.effectiveBooleanValue';
CREATE ALIAS IF NOT EXISTS SEM_APIS."GETV$LANGVAL" DETERMINISTIC
  FOR 'stubs.database.Rdf.languageValue';
CREATE ALIAS IF NOT EXISTS SEM_APIS."GETV$DATATYPEVAL" DETERMINISTIC
  FOR 'stubs.database.Rdf.datatypeValue';
CREATE ALIAS IF NOT EXISTS SEM_APIS."GETV$RDFTVAL" DETERMINISTIC
  FOR 'stubs.database.Rdf.termValue';
-- The vendor's TO_NUMBER(text), which H2 lacks.
CREATE ALIAS IF NOT EXISTS PUBLIC.TO_NUMBER DETERMINISTIC FOR 'stubs.database.Rdf.toNumber';
-- The vendor's REGEXP_INSTR(text, pattern[, position[, occurrence[, return option[, flags]]]]).
CREATE ALIAS IF NOT EXISTS PUBLIC.REGEXP_INSTR DETERMINISTIC FOR 'stubs.database.Rdf.regexpInstr';

-- Triples of a loaded RDF/XML document, as text, before they go into a model.
CREATE TABLE IF NOT EXISTS MDSYS.RDF_TRANSIENT_TRIPLES$ (
  SUBJECT VARCHAR2(4000),
  PROPERTY VARCHAR2(4000),
  OBJECT VARCHAR2(4000));
-- Statistics of intermediate tables: nothing to do here.
CREATE CONSTANT IF NOT EXISTS RDF_APIS.ANALYZE_INTERMEDIATE VALUE 0;

-- The RDF and RDF Schema vocabulary the store comes with. rdf:type has the id by which the
-- translator's security rewrite knows it; the others are numbered from the sequence.
MERGE INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE, VNAME_PREFIX, VNAME_SUFFIX)
  KEY (VALUE_ID) VALUES (834132227519661324, 'http://www.w3.org/1999/02/22-rdf-syntax-ns#type',
  'UR', 'http://www.w3.org/1999/02/22-rdf-syntax-ns#', 'type');
SELECT RDF_APIS_INTERNAL.CREATENODE(N) FROM (VALUES
  ('http://www.w3.org/1999/02/22-rdf-syntax-ns#type'),
  ('http://www.w3.org/1999/02/22-rdf-syntax-ns#Property'),
  ('http://www.w3.org/1999/02/22-rdf-syntax-ns#subject'),
  ('http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate'),
  ('http://www.w3.org/1999/02/22-rdf-syntax-ns#object'),
  ('http://www.w3.org/1999/02/22-rdf-syntax-ns#first'),
  ('http://www.w3.org/1999/02/22-rdf-syntax-ns#rest'),
  ('http://www.w3.org/1999/02/22-rdf-syntax-ns#value'),
  ('http://www.w3.org/1999/02/22-rdf-syntax-ns#nil'),
  ('http://www.w3.org/1999/02/22-rdf-syntax-ns#List'),
  ('http://www.w3.org/2000/01/rdf-schema#Resource'),
  ('http://www.w3.org/2000/01/rdf-schema#Class'),
  ('http://www.w3.org/2000/01/rdf-schema#Literal'),
  ('http://www.w3.org/2000/01/rdf-schema#Datatype'),
  ('http://www.w3.org/2000/01/rdf-schema#subClassOf'),
  ('http://www.w3.org/2000/01/rdf-schema#subPropertyOf'),
  ('http://www.w3.org/2000/01/rdf-schema#domain'),
  ('http://www.w3.org/2000/01/rdf-schema#range'),
  ('http://www.w3.org/2000/01/rdf-schema#member'),
  ('http://www.w3.org/2000/01/rdf-schema#ContainerMembershipProperty')) T(N);

-- Rulebases: rulebase R is the table RDFR_R, one row a rule in the (s p o) form. RDFS holds the
-- entailment rules of RDF Schema and its axiomatic triples (rules without antecedents).
CREATE TABLE IF NOT EXISTS MDSYS.RDFR_RDFS (
  RULE_NAME VARCHAR2(30) PRIMARY KEY,
  ANTECEDENTS VARCHAR2(4000),
  FILTER VARCHAR2(4000),
  CONSEQUENTS VARCHAR2(4000) NOT NULL);
MERGE INTO MDSYS.RDFR_RDFS KEY (RULE_NAME) VALUES
  ('RDF1', '(?u ?a ?y)', NULL, '(?a rdf:type rdf:Property)'),
  ('RDFS2', '(?a rdfs:domain ?x) (?u ?a ?y)', NULL, '(?u rdf:type ?x)'),
  ('RDFS3', '(?a rdfs:range ?x) (?u ?a ?v)', NULL, '(?v rdf:type ?x)'),
  ('RDFS4A', '(?u ?a ?x)', NULL, '(?u rdf:type rdfs:Resource)'),
  ('RDFS4B', '(?u ?a ?v)', NULL, '(?v rdf:type rdfs:Resource)'),
  ('RDFS5', '(?u rdfs:subPropertyOf ?v) (?v rdfs:subPropertyOf ?x)', NULL,
   '(?u rdfs:subPropertyOf ?x)'),
  ('RDFS6', '(?u rdf:type rdf:Property)', NULL, '(?u rdfs:subPropertyOf ?u)'),
  ('RDFS7', '(?a rdfs:subPropertyOf ?b) (?u ?a ?y)', NULL, '(?u ?b ?y)'),
  ('RDFS8', '(?u rdf:type rdfs:Class)', NULL, '(?u rdfs:subClassOf rdfs:Resource)'),
  ('RDFS9', '(?u rdfs:subClassOf ?x) (?v rdf:type ?u)', NULL, '(?v rdf:type ?x)'),
  ('RDFS10', '(?u rdf:type rdfs:Class)', NULL, '(?u rdfs:subClassOf ?u)'),
  ('RDFS11', '(?u rdfs:subClassOf ?v) (?v rdfs:subClassOf ?x)', NULL,
   '(?u rdfs:subClassOf ?x)'),
  ('RDFS12', '(?u rdf:type rdfs:ContainerMembershipProperty)', NULL,
   '(?u rdfs:subPropertyOf rdfs:member)'),
  ('RDFS13', '(?u rdf:type rdfs:Datatype)', NULL, '(?u rdfs:subClassOf rdfs:Literal)'),
  ('RDF_AXIOMS', NULL, NULL, '(rdf:type rdf:type rdf:Property) (rdf:subject rdf:type rdf:Property)'
   || ' (rdf:predicate rdf:type rdf:Property) (rdf:object rdf:type rdf:Property)'
   || ' (rdf:first rdf:type rdf:Property) (rdf:rest rdf:type rdf:Property)'
   || ' (rdf:value rdf:type rdf:Property) (rdf:nil rdf:type rdf:List)'),
  ('RDFS_AXIOMS', NULL, NULL, '(rdf:type rdfs:domain rdfs:Resource) (rdf:type rdfs:range rdfs:Class)'
   || ' (rdfs:domain rdfs:domain rdf:Property) (rdfs:domain rdfs:range rdfs:Class)'
   || ' (rdfs:range rdfs:domain rdf:Property) (rdfs:range rdfs:range rdfs:Class)'
   || ' (rdfs:subPropertyOf rdfs:domain rdf:Property) (rdfs:subPropertyOf rdfs:range rdf:Property)'
   || ' (rdfs:subClassOf rdfs:domain rdfs:Class) (rdfs:subClassOf rdfs:range rdfs:Class)');

-- Security policies on models: a policy (with the context whose attributes switch its constraint
-- groups), the models it applies to (OPERATION bit 1: queries), the domains and ranges of its
-- predicates, and its constraints on classes (C) and predicates (P) as instruction lists. A
-- policy is named by its ROWID.
CREATE TABLE IF NOT EXISTS MDSYS.RDFVPD_POLICIES$ (
  POLICY_NAME VARCHAR2(128) PRIMARY KEY,
  CONTEXT_NAME VARCHAR2(128));
CREATE TABLE IF NOT EXISTS MDSYS.RDFVPD_MODELS$ (
  MODEL_ID NUMBER(38) NOT NULL,
  VPD_POLRID VARCHAR2(128) NOT NULL,
  OPERATION INT NOT NULL);
CREATE TABLE IF NOT EXISTS MDSYS.RDFVPD_PREDICATE_MDATA$ (
  POLICY_RID VARCHAR2(128) NOT NULL,
  PREDICATE VARCHAR2(4000) NOT NULL,
  HASDOMAIN VARCHAR2(4000),
  HASRANGE VARCHAR2(4000));
CREATE TABLE IF NOT EXISTS MDSYS.RDFVPD_POLICY_COMPL_CONSTR$ (
  POLICY_RID VARCHAR2(128) NOT NULL,
  RESOURCE_ID VARCHAR2(4000) NOT NULL,
  CONSTRAINT_NAME VARCHAR2(128) NOT NULL,
  CONSTR_TYPE VARCHAR2(1) NOT NULL,
  INSTR_SET VARCHAR2(4000) ARRAY,
  CONSTR_GROUP VARCHAR2(128));
-- The attributes set in application contexts, and SYS_CONTEXT(namespace, attribute) reading them
-- (VALUE is a keyword in H2: stubs.database.RdfSqlText quotes the column in queries).
CREATE TABLE IF NOT EXISTS PUBLIC.SESSION_CONTEXT (
  NAMESPACE VARCHAR2(128) NOT NULL,
  ATTRIBUTE VARCHAR2(128) NOT NULL,
  "VALUE" VARCHAR2(4000));
CREATE ALIAS IF NOT EXISTS PUBLIC.SYS_CONTEXT FOR 'stubs.database.Rdf.sysContext';
