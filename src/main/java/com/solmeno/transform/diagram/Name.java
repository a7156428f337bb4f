/*
 * Splits a name with a trailing underscore-and-digits suffix into a base and a counter. A unique
 * variant is then made by raising the counter until the printed name is absent from a given set of
 * taken names.
 */
package com.solmeno.transform.diagram;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Name {
  private String name;
  private int number;

  public Name(String fullName) {
    // The greedy first group splits only the last suffix: "box_2_10" gives "box_2" and 10, and
    // "box" gives number 0.
    Pattern p = Pattern.compile("^(.*)_(\\d+)$");
    Matcher m = p.matcher(fullName);
    if (m.matches()) {
      this.name = m.group(1);
      // A digit run beyond int range makes parseInt throw NumberFormatException.
      this.number = Integer.parseInt(m.group(2));
    } else {
      this.name = fullName;
      this.number = 0;
    }
  }

  public void increment() {
    this.number++;
  }

  public void incrementToFirstAvailible(Set<String> existingNames) {
    // Example: with {"box", "box_1"} taken, "box" becomes "box_2".
    while (existingNames.contains(this.toString())) {
      this.increment();
    }
  }

  public String toString() {
    // Number 0 prints the bare name, so "box_0" comes back out as "box".
    if (this.number == 0) {
      return this.name;
    } else {
      return this.name + "_" + this.number;
    }
  }
}
