/*
 * Stand-in for the maker's ontology store, which is not served: the session is the in-memory
 * store, loaded from the file that the system property allonto.store names.
 */
package fr.unice.bioinfo.allonto.persistence;

import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.sf.hibernate.HibernateException;

public class HibernateUtil {

  public static void createDefaultSession() throws HibernateException {
    String store = System.getProperty("allonto.store");
    if (store == null) {
      throw new HibernateException("no store file: set the system property allonto.store");
    }
    try (BufferedReader in = Files.newBufferedReader(Paths.get(store), StandardCharsets.UTF_8)) {
      AllontoFactory.getResourceFactory().load(in);
    } catch (IOException e) {
      throw new HibernateException("cannot read the store file " + store, e);
    }
  }

  public static void closeSession() {
    AllontoFactory.getResourceFactory().clear();
  }
}
