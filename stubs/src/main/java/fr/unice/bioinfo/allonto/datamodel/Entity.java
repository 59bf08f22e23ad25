/*
 * Stand-in for the maker's ontology store, which is not served: what a statement's object or a
 * query row's cell can be, a Resource or a StringValue.
 */
package fr.unice.bioinfo.allonto.datamodel;

public abstract class Entity {
}
