/*
 * Stand-in for the maker's ontology store, which is not served: one Resource object per URI,
 * and the loader of the in-memory store from a text file (the format is in the README).
 */
package fr.unice.bioinfo.allonto.datamodel;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResourceFactory {

  private final Map<String, Resource> resources = new HashMap<>();
  /** The URIs that the loaded store names. */
  private final Set<String> named = new HashSet<>();

  public Resource getSubClassProperty() {
    return getResource("http://www.w3.org/2000/01/rdf-schema#subClassOf");
  }

  public Resource getSuperClassProperty() {
    return getSubClassProperty().getInverse();
  }

  public Resource getResource(String uri) {
    return resources.computeIfAbsent(uri, Resource::new);
  }

  /** Without create, null when the loaded store never names the URI. */
  public Resource getResource(String uri, boolean create) {
    return create || named.contains(uri) ? getResource(uri) : null;
  }

  /** An in-memory store has nothing to change. */
  public void setMemoryCached(boolean memoryCached) {
  }

  public Collection<Resource> getResources() {
    return resources.values();
  }

  /** Drops every statement; the Resource objects stay, so those already handed out stay valid. */
  public void clear() {
    for (Resource resource : resources.values()) {
      resource.clear();
    }
    named.clear();
  }

  /**
   * Loads the store in place of what was loaded before: one statement a line, tab-separated
   * subject, property, object, then property/value pairs that qualify the statement.
   */
  public void load(BufferedReader in) throws IOException {
    clear();
    Map<String, String> prefixes = new HashMap<>();
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      if (line.isBlank() || line.startsWith("#")) {
        continue;
      }
      String[] fields = line.split("\t");
      if (fields[0].equals("@prefix")) {
        prefixes.put(fields[1], fields[2]);
        continue;
      }
      Resource subject = (Resource) entity(fields[0], prefixes);
      Resource property = (Resource) entity(fields[1], prefixes);
      Entity object = entity(fields[2], prefixes);
      Map<Resource, Entity> qualifiers = new HashMap<>();
      for (int i = 3; i + 1 < fields.length; i += 2) {
        qualifiers.put((Resource) entity(fields[i], prefixes), entity(fields[i + 1], prefixes));
      }
      subject.addStatement(property, object, qualifiers);
      if (object instanceof Resource) {
        ((Resource) object).addStatement(property.getInverse(), subject, qualifiers);
      }
    }
  }

  /** A double-quoted field is a literal; anything else a URI, maybe written prefix:local. */
  private Entity entity(String field, Map<String, String> prefixes) {
    if (field.startsWith("\"")) {
      return new StringValue(field.substring(1, field.length() - 1));
    }
    int colon = field.indexOf(':');
    String uri = field;
    if (colon > 0 && prefixes.containsKey(field.substring(0, colon))) {
      uri = prefixes.get(field.substring(0, colon)) + field.substring(colon + 1);
    }
    named.add(uri);
    return getResource(uri);
  }
}
