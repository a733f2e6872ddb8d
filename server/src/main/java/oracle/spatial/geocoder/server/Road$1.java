/*
 * Declares an empty class with no fields or methods in this package.
 */
package oracle.spatial.geocoder.server;

class Road$1 {}
