/*
 * Stand-in for the maker's ontology store, which is not served: a test on a statement, made by
 * Expression.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;

import java.util.Map;

public interface Criterion {

  /** Whether a statement qualified with these property/value pairs satisfies the criterion. */
  boolean holds(Map<Resource, Entity> qualifiers);
}
