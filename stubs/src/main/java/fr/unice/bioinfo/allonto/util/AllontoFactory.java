/*
 * Stand-in for the maker's ontology store, which is not served: hands out the one factory.
 */
package fr.unice.bioinfo.allonto.util;

import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;

public class AllontoFactory {

  private static final ResourceFactory resourceFactory = new ResourceFactory();

  public static ResourceFactory getResourceFactory() {
    return resourceFactory;
  }
}
