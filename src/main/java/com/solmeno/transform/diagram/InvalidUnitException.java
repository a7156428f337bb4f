/*
 * Unchecked exception for unit problems. One constructor names the expected and the actual Unit;
 * the other rejects a single Unit for an operation.
 */
package com.solmeno.transform.diagram;

public class InvalidUnitException extends RuntimeException {
  public InvalidUnitException(Unit expected, Unit got) {
    super("Expected the unit " + expected.toString() + " but instead got " + got.toString());
  }
  public InvalidUnitException(Unit unit) {
    super("The unit " + unit.toString() + " is not valid for this operation.");
  }
}
