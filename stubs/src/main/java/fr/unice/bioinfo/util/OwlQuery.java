/*
 * Stand-in for the maker's ontology store, which is not served: a conjunctive query over the
 * in-memory store, written as subject/property/object patterns where "?name" is a variable.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OwlQuery {

  private final ResourceFactory factory = AllontoFactory.getResourceFactory();
  private final List<String[]> patterns = new ArrayList<>();
  private List<String> resultVars;

  public void addQuery(String subject, String propertyUri, String object) {
    patterns.add(new String[] {subject, propertyUri, object});
  }

  /** The variables of a result row, in order, named without '?'. */
  public void setResultVars(List<String> resultVars) {
    this.resultVars = resultVars;
  }

  /** An in-memory store has nothing to prepare. */
  public void prepareQuery() {
  }

  /** One Entity[] per binding of the variables that satisfies every pattern. */
  public Set<Entity[]> getResults() {
    List<Map<String, Entity>> bindings = List.of(new HashMap<>());
    for (String[] pattern : patterns) {
      Resource property = factory.getResource(pattern[1]);
      List<Map<String, Entity>> extended = new ArrayList<>();
      for (Map<String, Entity> binding : bindings) {
        Entity bound = value(binding, pattern[0]);
        Collection<? extends Entity> subjects = bound == null ? factory.getResources() : List.of(bound);
        for (Entity subject : subjects) {
          Set<Entity> objects = subject instanceof Resource ? ((Resource) subject).getTargets(property) : null;
          for (Entity object : objects == null ? Set.<Entity>of() : objects) {
            Map<String, Entity> next = bind(bind(binding, pattern[0], subject), pattern[2], object);
            if (next != null) {
              extended.add(next);
            }
          }
        }
      }
      bindings = extended;
    }
    Set<Entity[]> results = new HashSet<>();
    for (Map<String, Entity> binding : bindings) {
      Entity[] row = new Entity[resultVars.size()];
      for (int i = 0; i < row.length; i++) {
        row[i] = binding.get(resultVars.get(i));
      }
      results.add(row);
    }
    return results;
  }

  /** What a pattern field stands for under the binding: null for a variable not yet bound. */
  private Entity value(Map<String, Entity> binding, String field) {
    return field.startsWith("?") ? binding.get(field.substring(1)) : factory.getResource(field);
  }

  /** The binding extended with field = entity, or null when that contradicts it. */
  private Map<String, Entity> bind(Map<String, Entity> binding, String field, Entity entity) {
    if (binding == null) {
      return null;
    }
    Entity bound = value(binding, field);
    if (bound != null) {
      return bound.equals(entity) ? binding : null;
    }
    Map<String, Entity> next = new HashMap<>(binding);
    next.put(field.substring(1), entity);
    return next;
  }
}
