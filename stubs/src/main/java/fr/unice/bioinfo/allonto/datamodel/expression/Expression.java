/*
 * Stand-in for the maker's ontology store, which is not served: the criteria that the programs
 * build.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Resource;

public class Expression {

  /** Holds for a statement qualified with that property and value. */
  public static Criterion eq(Resource property, Resource value) {
    return qualifiers -> value.equals(qualifiers.get(property));
  }

  public static Criterion not(Criterion criterion) {
    return qualifiers -> !criterion.holds(qualifiers);
  }
}
