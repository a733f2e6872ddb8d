-- WFS metadata the servlet and its cache read: one row per feature type, one per XMLType column
-- of a relational feature type, one per schema that document-based feature types refer to.
CREATE SCHEMA IF NOT EXISTS MDSYS;

-- dataPointer: OWNER.TABLE of a relational feature type; docBased 'Y' with xsdRefNsUrl naming
-- the schema in WFS_XSDRef$ that declares its element, or with its own DESCRIBEFEATURETYPE.
CREATE TABLE IF NOT EXISTS MDSYS.WFS_FeatureType$ (
  featureTypeId NUMBER PRIMARY KEY,
  nsPrefix VARCHAR2(32) NOT NULL,
  nsUrl VARCHAR2(1000) NOT NULL,
  featureTypeName VARCHAR2(128) NOT NULL,
  title VARCHAR2(256),
  srs VARCHAR2(64),
  dataPointer VARCHAR2(257),
  docBased CHAR(1) DEFAULT 'N' NOT NULL,
  xsdRefNsUrl VARCHAR2(1000),
  DESCRIBEFEATURETYPE CLOB,
  LASTDESCRIBEFEATURETYPEGENTS TIMESTAMP(6),
  LASTFEATUREUPDATETS TIMESTAMP(6) DEFAULT SYSTIMESTAMP NOT NULL);

-- xsdDesc: the column's schema; objPathInfo: attribute path inside an object column, '/' between.
CREATE TABLE IF NOT EXISTS MDSYS.WFS_FeatureTypeXMLCOLINFO$ (
  id NUMBER PRIMARY KEY,
  featureTypeId NUMBER NOT NULL REFERENCES MDSYS.WFS_FeatureType$ (featureTypeId),
  columnName VARCHAR2(128) NOT NULL,
  nsUrl VARCHAR2(1000) NOT NULL,
  objPathInfo VARCHAR2(1000),
  xsdDesc CLOB NOT NULL,
  xsdWrapperDesc CLOB,
  lastUpdateTS TIMESTAMP(6) DEFAULT SYSTIMESTAMP NOT NULL,
  lastWrapperGenerateTS TIMESTAMP(6));

CREATE TABLE IF NOT EXISTS MDSYS.WFS_XSDRef$ (
  nsUrl VARCHAR2(1000) PRIMARY KEY,
  xsd CLOB NOT NULL);
