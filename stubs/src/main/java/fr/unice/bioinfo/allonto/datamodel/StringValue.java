/*
 * Stand-in for the maker's ontology store, which is not served: a literal of the store.
 */
package fr.unice.bioinfo.allonto.datamodel;

public class StringValue extends Entity {

  private final String value;

  StringValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
