/*
 * Lists the token kind numbers for the SPARQL tokenizer, and tokenImage gives the printable form
 * of each kind, indexed by that number.
 */
package oracle.spatial.rdf.server;

public  interface sparqlParseConstants {

  int EOF = 0;
  int URI = 5;
  int QNAME = 6;
  int VAR = 7;
  int LANG = 8;
  int A2Z = 9;
  int A2ZN = 10;
  int SIGNED_INTEGER_LITERAL = 11;
  int UNSIGNED_INTEGER_LITERAL = 12;
  int DECIMAL_LITERAL = 13;
  int HEX_LITERAL = 14;
  int SIGNED_FLOATING_POINT_LITERAL = 15;
  int UNSIGNED_FLOATING_POINT_LITERAL = 16;
  int EXPONENT = 17;
  int STRING_LITERAL2 = 18;
  int HEX = 19;
  int UCHAR = 20;
  int NCCHAR1p = 21;
  int NCCHAR1 = 22;
  int NCCHAR = 23;
  int NCNAME = 24;
  int QNAMESUFFIX = 25;
  int PLUS = 26;
  int MINUS = 27;
  int NOTEQUAL = 28;
  int LESSEQUAL = 29;
  int GREATEREQUAL = 30;
  int EQUAL = 31;
  int LESSTHAN = 32;
  int GREATERTHAN = 33;
  int NOT = 34;
  int TIMES = 35;
  int DIV = 36;
  int OPTIONAL = 37;
  int BUILTIN1 = 38;
  int BUILTIN2 = 39;
  int REGEX = 40;
  int BOUND = 41;
  int BOOL = 42;
  int FILTER = 43;
  int UNION = 44;

  int DEFAULT = 0;

  /**
   * Entry 0 is EOF and entries 1 to 4 are whitespace forms with no named constant, which is why
   * URI is 5; entries after UNION (44) are punctuation and operators with no constant here.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<URI>",
    "<QNAME>",
    "<VAR>",
    "<LANG>",
    "<A2Z>",
    "<A2ZN>",
    "<SIGNED_INTEGER_LITERAL>",
    "<UNSIGNED_INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<SIGNED_FLOATING_POINT_LITERAL>",
    "<UNSIGNED_FLOATING_POINT_LITERAL>",
    "<EXPONENT>",
    "<STRING_LITERAL2>",
    "<HEX>",
    "<UCHAR>",
    "<NCCHAR1p>",
    "<NCCHAR1>",
    "<NCCHAR>",
    "<NCNAME>",
    "<QNAMESUFFIX>",
    "\"+\"",
    "\"-\"",
    "\"!=\"",
    "\"<=\"",
    "\">=\"",
    "\"=\"",
    "\"<\"",
    "\">\"",
    "\"!\"",
    "\"*\"",
    "\"/\"",
    "\"OPTIONAL\"",
    "<BUILTIN1>",
    "<BUILTIN2>",
    "\"REGEX\"",
    "\"BOUND\"",
    "<BOOL>",
    "\"FILTER\"",
    "\"UNION\"",
    "\"{\"",
    "\".\"",
    "\"}\"",
    "\"(\"",
    "\",\"",
    "\")\"",
    "\"||\"",
    "\"&&\"",
    "\"^^\"",
  };

}
