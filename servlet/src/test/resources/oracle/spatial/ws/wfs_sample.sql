-- A sample for wfs_tables.sql. Feature type 1 is relational: the table CITY.PARKS with a geometry
-- column and an XMLType column (INFO, column id 1) with its own schema. Feature types 2 and 3 are
-- document-based, declared in one referenced schema that also declares a third element.
CREATE SCHEMA IF NOT EXISTS CITY;
CREATE TABLE IF NOT EXISTS CITY.PARKS (
  ID NUMBER(10) PRIMARY KEY,
  NAME VARCHAR2(64) NOT NULL,
  AREA_HA NUMBER(8, 2),
  OPENED DATE,
  GEOM MDSYS.SDO_GEOMETRY,
  INFO CLOB);
MERGE INTO CITY.PARKS (ID, NAME, AREA_HA, OPENED, GEOM, INFO) KEY (ID)
  VALUES (1, 'Riverside Park', 12.5, DATE '1901-05-01',
  MDSYS.SDO_GEOMETRY(2001, 4326, MDSYS.SDO_POINT_TYPE(-73.98, 40.80, NULL), NULL, NULL),
  '<parkInfo xmlns="http://example.com/parkinfo"><facility>playground</facility></parkInfo>');
MERGE INTO MDSYS.SDO_GEOM_METADATA_TABLE KEY (SDO_OWNER, SDO_TABLE_NAME, SDO_COLUMN_NAME)
  VALUES ('CITY', 'PARKS', 'GEOM', 4326);

MERGE INTO MDSYS.WFS_FeatureType$ (featureTypeId, nsPrefix, nsUrl, featureTypeName, title, srs,
  dataPointer, docBased, LASTFEATUREUPDATETS) KEY (featureTypeId)
  VALUES (1, 'city', 'http://example.com/city', 'Parks', 'City parks', 'EPSG:4326', 'CITY.PARKS',
  'N', TIMESTAMP '2026-01-01 00:00:00');
MERGE INTO MDSYS.WFS_FeatureTypeXMLCOLINFO$ (id, featureTypeId, columnName, nsUrl, xsdDesc,
  lastUpdateTS) KEY (id)
  VALUES (1, 1, 'INFO', 'http://example.com/city',
  '<xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema" targetNamespace="http://example.com/parkinfo" elementFormDefault="qualified">
  <xsd:element name="parkInfo">
    <xsd:complexType><xsd:sequence>
      <xsd:element name="facility" type="xsd:string" minOccurs="0" maxOccurs="unbounded"/>
    </xsd:sequence></xsd:complexType>
  </xsd:element>
</xsd:schema>', TIMESTAMP '2026-01-01 00:00:00');

MERGE INTO MDSYS.WFS_FeatureType$ (featureTypeId, nsPrefix, nsUrl, featureTypeName, title, srs,
  docBased, xsdRefNsUrl, LASTFEATUREUPDATETS) KEY (featureTypeId)
  VALUES (2, 'doc', 'http://example.com/docs', 'Building', 'Buildings', 'EPSG:4326', 'Y',
  'http://example.com/docs', TIMESTAMP '2026-01-01 00:00:00');
MERGE INTO MDSYS.WFS_FeatureType$ (featureTypeId, nsPrefix, nsUrl, featureTypeName, title, srs,
  docBased, xsdRefNsUrl, LASTFEATUREUPDATETS) KEY (featureTypeId)
  VALUES (3, 'doc', 'http://example.com/docs', 'Bridge', 'Bridges', 'EPSG:4326', 'Y',
  'http://example.com/docs', TIMESTAMP '2026-01-01 00:00:00');
MERGE INTO MDSYS.WFS_XSDRef$ KEY (nsUrl) VALUES ('http://example.com/docs',
  '<xsd:schema xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:doc="http://example.com/docs" xmlns:gml="http://www.opengis.net/gml" targetNamespace="http://example.com/docs" elementFormDefault="qualified">
  <xsd:import namespace="http://www.opengis.net/gml" schemaLocation="http://schemas.opengis.net/gml/2.1.2/feature.xsd"/>
  <xsd:element name="Building" substitutionGroup="gml:_Feature">
    <xsd:complexType><xsd:sequence>
      <xsd:element name="name" type="xsd:string"/>
      <xsd:element name="floors" type="xsd:integer"/>
      <xsd:element ref="gml:polygonProperty"/>
    </xsd:sequence></xsd:complexType>
  </xsd:element>
  <xsd:element name="Bridge" substitutionGroup="gml:_Feature">
    <xsd:complexType><xsd:sequence>
      <xsd:element name="name" type="xsd:string"/>
      <xsd:element ref="gml:lineStringProperty"/>
    </xsd:sequence></xsd:complexType>
  </xsd:element>
  <xsd:element name="Tunnel" substitutionGroup="gml:_Feature">
    <xsd:complexType><xsd:sequence>
      <xsd:element name="name" type="xsd:string"/>
    </xsd:sequence></xsd:complexType>
  </xsd:element>
</xsd:schema>');
