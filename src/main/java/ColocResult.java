/*
 * Holds one zone's result as plain fields, each with a getter and a setter: the term and its
 * ontology root, the gene counts for the genome and for the zone, the p-value, and the zone's
 * genes, chromosome and bounds. No setter checks its value or ties it to another field. Whoever
 * fills the object must keep the counts, genes and bounds consistent with each other.
 */
import fr.unice.bioinfo.allonto.datamodel.Resource;

import java.util.Collection;

/**
 * One zone found by EssaiColoc: the term that clusters there, the counts of its binomial test,
 * its p-value and the genes it holds.
 */
public class ColocResult {

  private Resource term;
  private Resource ontologyRoot;
  /**
   * The counts are kept as doubles, so a ratio of two of them divides without truncating to an
   * integer.
   */
  private double nbGenesInGenome;
  private double nbAnnotatedGenesInGenome;
  private double nbGeneInZone;
  private double nbAnnotatedGenesInZone;
  private double pValue;
  /**
   * This is a raw Collection. getGenes hands back this very object, so a caller that changes it
   * changes the result. It stays null until setGenes is called.
   */
  private Collection genes;
  private String chromosome;
  /**
   * The bounds are boxed Integers, so they read null until set, not 0.
   */
  private Integer startZone;
  private Integer endZone;

  public Resource getTerm() {
    return term;
  }

  public void setTerm(Resource term) {
    this.term = term;
  }

  public Resource getOntologyRoot() {
    return ontologyRoot;
  }

  public void setOntologyRoot(Resource ontologyRoot) {
    this.ontologyRoot = ontologyRoot;
  }

  public double getNbGenesInGenome() {
    return nbGenesInGenome;
  }

  public void setNbGenesInGenome(double nbGenesInGenome) {
    this.nbGenesInGenome = nbGenesInGenome;
  }

  public double getNbAnnotatedGenesInGenome() {
    return nbAnnotatedGenesInGenome;
  }

  public void setNbAnnotatedGenesInGenome(double nbAnnotatedGenesInGenome) {
    this.nbAnnotatedGenesInGenome = nbAnnotatedGenesInGenome;
  }

  public double getNbGeneInZone() {
    return nbGeneInZone;
  }

  public void setNbGeneInZone(double nbGeneInZone) {
    this.nbGeneInZone = nbGeneInZone;
  }

  public double getNbAnnotatedGenesInZone() {
    return nbAnnotatedGenesInZone;
  }

  public void setNbAnnotatedGenesInZone(double nbAnnotatedGenesInZone) {
    this.nbAnnotatedGenesInZone = nbAnnotatedGenesInZone;
  }

  public double getPValue() {
    return pValue;
  }

  public void setPValue(double pValue) {
    this.pValue = pValue;
  }

  public Collection getGenes() {
    return genes;
  }

  public void setGenes(Collection genes) {
    this.genes = genes;
  }

  public String getChromosome() {
    return chromosome;
  }

  public void setChromosome(String chromosome) {
    this.chromosome = chromosome;
  }

  public Integer getStartZone() {
    return startZone;
  }

  public void setStartZone(Integer startZone) {
    this.startZone = startZone;
  }

  public Integer getEndZone() {
    return endZone;
  }

  public void setEndZone(Integer endZone) {
    this.endZone = endZone;
  }
}
