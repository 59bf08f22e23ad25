/*
 * Stand-in for the maker's ontology store, which is not served: a resource named by a URI, with
 * the statements of the loaded store that start from it.
 */
package fr.unice.bioinfo.allonto.datamodel;

import fr.unice.bioinfo.allonto.datamodel.expression.Criterion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Resource extends Entity {

  /** getTargets flag: the property is followed again from each target. */
  public static final int TRANSITIVE_SEARCH = 1;

  private final String uri;
  private Resource inverse;
  /** By property, the targets of the statements that start here, each with its qualifiers. */
  private final Map<Resource, List<Statement>> statements = new HashMap<>();

  private record Statement(Entity target, Map<Resource, Entity> qualifiers) {
  }

  Resource(String uri) {
    this.uri = uri;
  }

  void addStatement(Resource property, Entity target, Map<Resource, Entity> qualifiers) {
    statements.computeIfAbsent(property, p -> new ArrayList<>()).add(new Statement(target, qualifiers));
  }

  void clear() {
    statements.clear();
  }

  public Set<Entity> getTargets(Resource property) {
    return getTargets(property, 0);
  }

  public Set<Entity> getTargets(Resource property, int flags) {
    return targets(property, null, (flags & TRANSITIVE_SEARCH) != 0);
  }

  /** The targets whose linking statement satisfies the criterion. */
  public Set<Entity> getTargets(Resource property, Criterion criterion) {
    return targets(property, criterion, false);
  }

  /** A new set on each call, or null when there is no target. */
  private Set<Entity> targets(Resource property, Criterion criterion, boolean transitive) {
    Set<Entity> targets = new LinkedHashSet<>();
    collect(property, criterion, transitive, targets);
    return targets.isEmpty() ? null : targets;
  }

  private void collect(Resource property, Criterion criterion, boolean transitive, Set<Entity> targets) {
    for (Statement statement : statements.getOrDefault(property, List.of())) {
      Entity target = statement.target();
      if ((criterion == null || criterion.holds(statement.qualifiers()))
          && targets.add(target) && transitive && target instanceof Resource) {
        ((Resource) target).collect(property, criterion, true, targets);
      }
    }
  }

  public Entity getTarget(Resource property) {
    Set<Entity> targets = getTargets(property);
    return targets == null ? null : targets.iterator().next();
  }

  /** The property read backwards: x.getTargets(p.getInverse()) holds every y stated as "y p x". */
  public Resource getInverse() {
    if (inverse == null) {
      inverse = new Resource("^" + uri);
      inverse.inverse = this;
    }
    return inverse;
  }

  /** The URI's local name after '#', with '_' shown as ':' (GO_0007049 shows GO:0007049). */
  public String getDisplayAcc() {
    return uri.substring(uri.indexOf('#') + 1).replace('_', ':');
  }

  public String toString() {
    return uri;
  }
}
