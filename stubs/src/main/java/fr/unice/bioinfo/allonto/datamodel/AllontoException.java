/*
 * Stand-in for the maker's ontology store, which is not served: the checked exception of its
 * data model.
 */
package fr.unice.bioinfo.allonto.datamodel;

public class AllontoException extends Exception {
}
