/*
 * Finds chromosome zones where genes sharing an ontology term sit closer together than chance
 * predicts, then writes those zones and the annotations they suggest to two files. process runs
 * the steps in a fixed order: doQuery fills the static property resources and fetches (gene,
 * chromosome, start, end) tuples; memorizeResults builds the static position maps and term counts;
 * computePvalues scans them with a binomial test. The results are then sorted by p-value and
 * written out, and turned into per-gene predictions that go to a second file. All state lives in
 * static fields, so doQuery must run before any method that reads the property resources.
 */
import cern.jet.stat.Probability;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.datamodel.expression.Criterion;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.OwlQuery;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import net.sf.hibernate.HibernateException;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EssaiColoc {

  private static Log log = LogFactory.getLog(EssaiColoc.class);
  
  private static ResourceFactory resourceFactory =
      AllontoFactory.getResourceFactory();


  /**
   * Property and value resources shared by every step; they stay null until doQuery assigns them.
   */
  private static Resource subClassOfProperty        = null;
  private static Resource superClassOfProperty      = null;
  private static Resource annotatesInvProperty      = null;
  private static Resource nameProperty              = null;
  private static Resource hasEvidenceProperty       = null;
  private static Resource evidence_IEA              = null;
  private static Resource transcribedIn             = null;
  private static Resource translatedIn              = null;
  private static Resource xref                      = null;
  private static Resource sourceDatabase            = null;

  private static Resource database_Uniprot          = null;

  /**
   * Prefix of both output file names; if the system property is unset, string concatenation makes
   * the prefix "null".
   */
  static String specie = System.getProperty("specie");

  /**
   * Per-term count of genes whose non-IEA annotations, or ancestors of them, include the term; a
   * gene adds a term at most once because it is drawn from a set. This is q in the binomial test.
   */
  static Bag termsUse = new HashBag();
  /**
   * Chromosome -> (term -> sorted start positions of the genes on that chromosome carrying the
   * term, directly or through a descendant).
   */
  static Map termPositionsByChrom = new HashMap();
  /**
   * Chromosome -> TreeMap from start position to gene; two genes with the same start keep only the
   * later one.
   */
  static Map genesPositionByChrom = new HashMap();
  /**
   * Number of query tuples, used as N, the genome size in the binomial test.
   */
  static int totalNbGenes = 0;
  /**
   * Counts how often each ontology root label appears among the written results; an unlabelled
   * root counts under the empty string.
   */
  static Bag bagOfOntologyRoots= new HashBag();

  /**
   * Opens the default Hibernate session, runs the pipeline and prints any Hibernate or Allonto
   * exception; the finally block closes the session on every path, including errors.
   */
  public static void main(String[] args) throws Exception {

    try {
      HibernateUtil.createDefaultSession();

      EssaiColoc program = new EssaiColoc();
      program.process();
    }
    catch (HibernateException he)
    {
      he.printStackTrace();
    }
    catch (AllontoException ae)
    {
      ae.printStackTrace();
    }
    finally
    {
      HibernateUtil.closeSession();
    }
    
  }
  
  private void process()
  throws AllontoException {
  	
  	// doQuery must come first because it assigns the property resources that memorizeResults and
  	// later steps read.
  	Set results = doQuery();
  	
  	memorizeResults(results);
      
    Collection colocResults = computePvalues();

    filterResults(colocResults);
    
    // Orders results by ascending p-value, so the most significant zones come first in the output
    // file.
    Comparator comp = new Comparator() {
      public int compare (Object o1, Object o2)
      {
        double score1 = ((ColocResult)o1).getPValue();
        double score2 = ((ColocResult)o2).getPValue();

        if (score1 > score2) { return 1; }
        else if (score1 == score2) { return 0; }
        else { return -1; }
      }
    };

    // The results are a HashSet with no order, so they are copied into a list before sorting.
    List orderedResults = new ArrayList(colocResults);
    Collections.sort(orderedResults, comp);
    
    
    displayResults(orderedResults);

    // Predictions are built from the unsorted collection; their order does not matter because each
    // gene's terms are merged into one set.
    Map predictions = makesPrediction(colocResults);
    displayPredictions(predictions);

  }

  /**
   * Resolves every property resource by URI into the static fields, then runs a triple-pattern
   * query that returns one tuple per gene with a position.
   */
  private Set doQuery()
  throws AllontoException {
    long t = System.currentTimeMillis();

    resourceFactory.setMemoryCached(false);
    
    subClassOfProperty = resourceFactory.getSubClassProperty();
    superClassOfProperty = resourceFactory.getSuperClassProperty();
    // The inverse of "annotates" leads from a gene to the terms that annotate it.
    annotatesInvProperty = resourceFactory.
      getResource("http://www.unice.fr/bioinfo/owl/biowl#annotates").
      getInverse();

    nameProperty = resourceFactory.
      getResource("http://www.w3.org/2000/01/rdf-schema#label");
    
    hasEvidenceProperty = resourceFactory.
    	getResource("http://www.unice.fr/bioinfo/owl/biowl#hasEvidence");
    evidence_IEA = resourceFactory.
    	getResource("http://www.unice.fr/bioinfo/owl/biowl#IEA");
    transcribedIn = resourceFactory.
    	getResource("http://www.unice.fr/bioinfo/owl/biowl#transcribedFrom").
      getInverse();
    translatedIn = resourceFactory.
    	getResource("http://www.unice.fr/bioinfo/owl/biowl#translatedFrom").
      getInverse();
    xref = resourceFactory.
    	getResource("http://www.unice.fr/bioinfo/owl/biowl#xref");
    sourceDatabase = resourceFactory.
    	getResource("http://www.unice.fr/bioinfo/owl/biowl#sourceDatabase");

    database_Uniprot = resourceFactory.
    	getResource("http://www.unice.fr/bioinfo/owl/biowl#Uniprot_SPTREMBL");
    
    // A missing property only prints a diagnostic; execution carries on, and later calls use the
    // null resource.
    if ((subClassOfProperty==null) ||
        (annotatesInvProperty==null) ||
        (nameProperty==null) ||
        (hasEvidenceProperty == null) ||
        (evidence_IEA == null)) {
      System.out.println("unable to retrieve property");
      System.out.println("subclassOf=" + subClassOfProperty);
      System.out.println("annotatesInv=" + annotatesInvProperty);
      System.out.println("nameProperty=" + nameProperty);
    }

  	// The patterns are joined on the shared ?gene variable; memorizeResults reads tuple slots 0 to
  	// 3 in the order given to setResultVars below.
  	OwlQuery oquery = new OwlQuery();
  	oquery.addQuery("?gene", "http://www.unice.fr/bioinfo/owl/biowl#chromosome", "?chrom");
  	oquery.addQuery("?gene", "http://www.unice.fr/bioinfo/owl/biowl#startPos", "?startpos");
  	oquery.addQuery("?gene", "http://www.unice.fr/bioinfo/owl/biowl#startPos", "?endpos");
  	List queryVars = new Vector();
  	queryVars.add("gene");
  	queryVars.add("chrom");
  	queryVars.add("startpos");
  	queryVars.add("endpos");
  	oquery.setResultVars(queryVars);
  	// prepareQuery has to run before getResults.
  	oquery.prepareQuery();
  	
  	Set results = oquery.getResults();

    t = System.currentTimeMillis() - t;
    System.out.println("#### Query done in " + t + " ms");
    return results;
  }

  /**
   * Walks each gene tuple once, records the gene's position, and records its start position under
   * every term it carries, including ancestors.
   */
  private void memorizeResults(Set results)
  throws AllontoException {
    Resource gene = null;

    long t = System.currentTimeMillis();

    totalNbGenes = results.size();
    Iterator it = results.iterator();
    while (it.hasNext()) {
      Entity[] tuple = (Entity[])it.next();
      gene = (Resource)tuple[0];
      String chrom = ((StringValue)tuple[1]).getValue();
      // Positions arrive as strings; Integer.valueOf throws NumberFormatException on a non-numeric
      // value, which stops the whole run.
      Integer startPos = Integer.valueOf(((StringValue)tuple[2]).getValue());
      Integer endPos = Integer.valueOf(((StringValue)tuple[3]).getValue());

      // Stores the gene position (for getting the nb of genes in a zone)
      SortedMap genesPosition = 
        (SortedMap)genesPositionByChrom.get(chrom);
      if (genesPosition == null) {
        genesPosition = new TreeMap();
      }
      // Two genes at the same start on one chromosome cannot both be kept in the map, so the clash
      // is reported and the later gene replaces the earlier one.
      if (genesPosition.get(startPos) != null) {
        System.out.println("conflict. in " + startPos +
            " on chrom=" + chrom + ": " +	
            gene + " and " + genesPosition.get(startPos));
      }
      genesPosition.put(startPos, gene);
      // Put back every time, because a newly created map is not yet stored.
      genesPositionByChrom.put(chrom, genesPosition);

      // excludes annotations with IEA evidence
      Criterion crit = Expression.not(Expression.eq(hasEvidenceProperty,evidence_IEA));
      // get a gene directly annotated on ontologies
      Set allTerms = gene.getTargets(annotatesInvProperty, crit);

      if (allTerms != null) {
        // gets all ancestors 
        Set allAncestorTerms = new HashSet();
        Iterator allTerms_it = allTerms.iterator();
        while (allTerms_it.hasNext()) {
          Set ancs = ((Resource)allTerms_it.next()).
              getTargets(subClassOfProperty, Resource.TRANSITIVE_SEARCH);
          if (ancs != null) {
            allAncestorTerms.addAll(ancs);
          }
        }
        // The directly annotated terms are added too, so the gene counts for each of its terms and
        // for every ancestor of them.
        allAncestorTerms.addAll(allTerms);

        termsUse.addAll(allAncestorTerms);

        Map termPositions = (Map)termPositionsByChrom.get(chrom);
        if (termPositions == null) {
          termPositions = new HashMap();
        }

        Iterator allAncestorTerms_it = allAncestorTerms.iterator();
        while (allAncestorTerms_it.hasNext()) {
          Resource term = (Resource)allAncestorTerms_it.next();

          SortedSet positions = (SortedSet)termPositions.get(term);
          if (positions == null) {
            positions = new TreeSet();
          }
          // Start positions are the same keys used in genesPositionByChrom, so a term's positions
          // can later be used to slice the gene map.
          positions.add(startPos);
          termPositions.put(term, positions);
        }
        termPositionsByChrom.put(chrom, termPositions);
      }
    }

    t = System.currentTimeMillis() - t;
    System.out.println("#### Information collected in " + t + " ms");


  }

  /**
   * For each chromosome and each term on it, tries zones bounded by two of the term's positions
   * and keeps those whose p-value is below 1e-20.
   */
  private Collection computePvalues()
  throws AllontoException {
    Collection colocResults = new HashSet();

    Iterator chrom_it = genesPositionByChrom.keySet().iterator();
    while (chrom_it.hasNext()) {
      String chrom = (String)chrom_it.next();
      System.out.println("nb genes on genome=" + totalNbGenes +
          ", nb genes on chromosome=" + ((Map)genesPositionByChrom.get(chrom)).size());

      Map termPositions = (Map)termPositionsByChrom.get(chrom);
      if (termPositions != null && !termPositions.isEmpty())
      {
        // for each term on this chromosome, tests if it is significantly over-represented
        // on a cluster of genes
        Iterator terms_it = termPositions.entrySet().iterator();
        while (terms_it.hasNext()) {
          Map.Entry entry = (Map.Entry)terms_it.next();
          Resource term = (Resource)entry.getKey();
          
          // Ordered start positions of the genes annotated with the term on
          // this chromosome. Each pair (i, j) of positions delimits a candidate zone.
          List positions = new ArrayList((Set)entry.getValue());
          int selectedClusterStart = 0;
          int selectedClusterEnd   = 0;

          // i stops at size-2, so a zone holds at least 2 annotated start positions.
          for (int i=0 ; i < positions.size()-1 ; i++) {
            // j starts at most 20 positions after i and moves down, so the first significant j
            // gives the widest zone for this i. It never goes back to or below the end of the last
            // selected zone, so later zones for the same term cannot end inside an earlier one.
            for (int j= Math.min(positions.size()-1, i+20) ; j > Math.max(i, selectedClusterEnd) ; j--) {
              Integer startPos = (Integer)positions.get(i);
              // subMap excludes its upper key, so adding 1 keeps the gene that starts at the last
              // position inside the zone.
              Integer endPos = new Integer(((Integer)positions.get(j)).intValue() + 1);

              Map clusterMap =
                ((SortedMap)genesPositionByChrom.get(chrom)).subMap(startPos, endPos);
              int clusterNbGenes = clusterMap.size();
              // A zone spanning more than 20 genes on the chromosome is skipped.
              if (clusterNbGenes <= 20) {  // skip zones containing too many genes
                double N = totalNbGenes; // total nb of genes on genome
                double q = termsUse.getCount(term);
                double n = clusterNbGenes; // nb of selected genes (0 to N)
                // Every position from i to j is an annotated gene, so k is simply j-i+1.
                double k = j-i+1; // occurrence of term among the n-selected genes (0 to q)

                // binomialComplemented(k-1, n, p) gives P(X >= k) for X ~ Binomial(n, q/N). For
                // example, N=20000, q=200 (p=0.01), n=10 and k=6 give about 210*1e-12*0.96 ≈
                // 2e-10, which is far above the 1e-20 cut-off, so that zone is not kept.
                double pValue = Probability.binomialComplemented((int)k-1, (int)n, q/N);

                if (pValue < 1e-20) {
                  ColocResult coloc = new ColocResult();
                  coloc.setTerm(term);
                  // A term that reaches more than one root stops the program, because each result
                  // must belong to exactly one ontology.
                  Set ontologyRoots = getRoots(term);
                  if ((ontologyRoots == null) ||
                      (ontologyRoots.size() > 1)) {
                    log.fatal("multiple roots found for term=" +
                        term);
                    System.exit(1);
                }
                  coloc.setOntologyRoot((Resource)ontologyRoots.iterator().next());
                  coloc.setNbGenesInGenome(N);
                  coloc.setNbAnnotatedGenesInGenome(q);
                  coloc.setNbGeneInZone(n);
                  coloc.setNbAnnotatedGenesInZone(k);
                  coloc.setPValue(pValue);
                  coloc.setGenes(clusterMap.values());
                  coloc.setChromosome(chrom);
                  coloc.setStartZone(startPos);
                  coloc.setEndZone(endPos);
                            
                  colocResults.add(coloc);
                  
                  // Way to keep only the most significant cluster
                  selectedClusterStart = i; 
                  selectedClusterEnd = j;
                  // Ends the j loop for this i once the widest significant zone is found; the next
                  // i continues after it.
                  break;
                }
              }
            }
          }
        }
      }
    }
    
    return colocResults;
  }

  private void filterResults(Collection colocResults) {

  }
  	
  /**
   * Writes each result to "<specie>_coloc.txt", replacing any previous file, and exits if the file
   * cannot be opened. After the file is closed, it prints how many results came from each ontology
   * root.
   */
  private void displayResults(Collection colocResults)
  throws AllontoException {

  	// Print results
    PrintWriter out = null;
    String outputFile = specie + "_coloc.txt";

    try{
      out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)));
    }
    catch(IOException ioe)
    {
      log.fatal("Cannot create outputFile=" + outputFile);
      System.exit(1);
    }

    out.println("**************************************************");
    out.println("Analysis of " + specie);
    out.println("**************************************************");
    Iterator coloc_it = colocResults.iterator();
    while (coloc_it.hasNext()) {
      ColocResult coloc = (ColocResult)coloc_it.next();
      Resource term = coloc.getTerm();

      // The root's label is the ontology name; it is the empty string when the root has no label.
      StringValue ontologyNameSv = (StringValue)
          coloc.getOntologyRoot().getTarget(nameProperty);
      String ontologyName = "";
      if (ontologyNameSv != null) {
    	ontologyName = ontologyNameSv.getValue();
      }
      bagOfOntologyRoots.add(ontologyName);
      
      out.println("ONTOLOGY=" + ontologyName);

      StringValue termNameSv = (StringValue)term.getTarget(nameProperty);
      String termName = "";
      if (termNameSv != null) {
        termName = termNameSv.getValue();
      }
      String termAcc= term.getDisplayAcc();
      out.println("TERM=" + termName +
          " ACC=" + termAcc +
          " GENOME_FREQUENCY=" +
          (int)coloc.getNbAnnotatedGenesInGenome() + "/" +
          (int)coloc.getNbGenesInGenome());

      StringBuffer listGenes = new StringBuffer();
      listGenes.append("GENES=");
      int nbNotAnnotatedGenes = 0;
      Iterator genes_it = coloc.getGenes().iterator();
      while (genes_it.hasNext()) {
        Resource gene = (Resource)genes_it.next();
        listGenes.append(gene.getDisplayAcc());
        
        // Unlike memorizeResults, these annotations are not filtered on evidence, so IEA
        // annotations count here.
        Set annots = gene.getTargets(annotatesInvProperty);
        
        // Markers: (U) gene with no annotation, (=) annotated with the term itself, (<) annotated
        // with a more specific term, otherwise the most specific terms it shares with the term, or
        // (U ) when it shares none.
        if (annots== null) {
          listGenes.append("(U) "); // U: unknown
          // Genes with no annotation are also echoed to stdout as tab-separated gene/term pairs.
          System.out.println(gene.getDisplayAcc() + "\t" + term.getDisplayAcc());
          nbNotAnnotatedGenes++;
          continue;
        }
        
        if (annots.contains(term)) {
          listGenes.append("(=) ");
          continue;
        }

        Set allTerms = new HashSet();
        {
          Iterator annots_it = annots.iterator();
          while (annots_it.hasNext()) {
            Set ancs = ((Resource)annots_it.next()).getTargets(
                subClassOfProperty, Resource.TRANSITIVE_SEARCH);
            if (ancs != null) {
              allTerms.addAll(ancs);
            }
          }
          allTerms.add(annots);
        }
        if (allTerms.contains(term)) {
          listGenes.append("(<) ");
          continue;
        }
        
        Set commonTerms = null;
        if (annots != null) {
          // Passes the gene's direct annotations; the helper adds their ancestors itself.
          commonTerms = getMostSpecificCommonTerms(term, annots);
        }
        if (commonTerms == null) {
        	System.out.println(gene.getDisplayAcc() + "\t" + term.getDisplayAcc());
          listGenes.append("(U ) ");
          nbNotAnnotatedGenes++;
          continue;
        }
        listGenes.append("(");
        Iterator commonTerms_it = commonTerms.iterator();
        while (commonTerms_it.hasNext()) {
          termNameSv = (StringValue)((Resource)commonTerms_it.next()).getTarget(
              nameProperty);
          termName = "";
          if (termNameSv != null) {
            termName = termNameSv.getValue();
          }
          listGenes.append(termName);
          if (commonTerms_it.hasNext()) {
            listGenes.append(", ");
          } else {
            listGenes.append(") ");
          }
        }
      }

      // UNK counts the genes in the zone that were marked (U) or (U ).
      out.println("IN ZONE CHROM=" + coloc.getChromosome() +
          " START=" + coloc.getStartZone() +
          " END=" + coloc.getEndZone() +
          " ZONE_FREQUENCY " +
          (int)coloc.getNbAnnotatedGenesInZone() + "/" +
          (int)coloc.getNbGeneInZone() +
          "(UNK=" + nbNotAnnotatedGenes + ")" +
          " PVALUE=" + coloc.getPValue());

      out.println(listGenes.toString());
      out.println("");
    }
    out.flush();
    out.close();
    
    // uniqueSet gives each root label once; getCount gives the number of results that had it.
    Iterator roots_it = bagOfOntologyRoots.uniqueSet().iterator();
    while (roots_it.hasNext()) {
      String root = (String)roots_it.next();
      System.out.println("terms from '" + root + "' selected " +  bagOfOntologyRoots.getCount(root) + " times");
    }
  }
      
  /**
   * Writes one tab-separated gene/term line per prediction to "<specie>_prediction.txt", replacing
   * any previous file; lines follow HashMap iteration order.
   */
  private void displayPredictions(Map predictions)
  throws AllontoException {

  	// Print results
    PrintWriter out = null;
    String outputFile = specie + "_prediction.txt";

    try{
      out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)));
    }
    catch(IOException ioe)
    {
      log.fatal("Cannot create outputFile=" + outputFile);
      System.exit(1);
    }

    Iterator pred_it = predictions.entrySet().iterator();
    while (pred_it.hasNext()) {
      Map.Entry entry = (Map.Entry)pred_it.next();
      Resource gene = (Resource)entry.getKey();
      Iterator annots_it = ((Set)entry.getValue()).iterator();
      while (annots_it.hasNext()) {
      	Resource term = (Resource)annots_it.next();
      	out.println(gene.getDisplayAcc() + "\t" + term.getDisplayAcc());
      }
    }
    out.flush();
    out.close();
  }      

  /**
   * For every gene in every significant zone, proposes the zone's term unless the gene already
   * carries it, and merges it into that gene's set of predicted terms. Terms are kept as specific
   * as possible within the set.
   */
  public Map makesPrediction(Collection colocResults)
  throws AllontoException {
  	Map predictions = new HashMap();
    Iterator coloc_it = colocResults.iterator();
    while (coloc_it.hasNext()) {
    	ColocResult coloc = (ColocResult)coloc_it.next();
      Resource term = coloc.getTerm();
      Iterator genes_it = coloc.getGenes().iterator();
      while (genes_it.hasNext()) {
      	Resource gene = (Resource)genes_it.next();
      	
      	Resource predictedTerm = null; // term to be predicted for the considered gene
      	
      	// All annotations are read here, IEA included, so a term already present with any evidence
      	// is not predicted again.
      	Set annots = gene.getTargets(annotatesInvProperty);

        // no annotation on the gene: predict the current term
        if (annots== null) {
        	predictedTerm = term;
        } else {
          // avoid to add the annotation if it is already done
        	if (!annots.contains(term)) {
            // in the same time, compute the set of all possible annotations for the gene
        		Set allTerms = new HashSet();
        		Iterator annots_it = annots.iterator();
        		while (annots_it.hasNext()) {
        			Set ancs = ((Resource)annots_it.next()).getTargets(
        					subClassOfProperty, Resource.TRANSITIVE_SEARCH);
            // gets all ancestors and add it to the termSet
        			if (ancs != null) {
        				allTerms.addAll(ancs);
        			}
        		}
        		allTerms.add(annots);

            // avoid to add ancestor annotation
        		if (!allTerms.contains(term)) {
        			predictedTerm = term;
            }
        	}
        }
          
        // checks the set of terms to predict for this gene
        if (predictedTerm != null) {
          // The first prediction for a gene starts a new set; later ones are merged by ancestry
          // below.
          Set associatedTerms = (Set)predictions.get(gene);
          if (associatedTerms == null) {
          	associatedTerms = new HashSet();
            associatedTerms.add(predictedTerm);
          } else {
            // replaces the ancestors of the predicted term by the predicted term
        	  boolean associationDone = false;
          Set ancs = predictedTerm.getTargets(subClassOfProperty, Resource.TRANSITIVE_SEARCH);
          if (ancs != null) {
          	// If the set already holds ancestors of the new term, they are removed and the more
          	// specific new term takes their place. For example, set {binding} plus new term
          	// "protein binding" becomes {protein binding}.
          	if (associatedTerms.removeAll(ancs)) {
              associatedTerms.add(predictedTerm);
              associationDone = true;
            }
          }

          if (!associationDone) { 
            Set descs = predictedTerm.getTargets(superClassOfProperty, Resource.TRANSITIVE_SEARCH);
            if (descs != null) {
            	// The removeAll runs on a copy only to test for overlap, so the set keeps its more
            	// specific descendant and the new term is not added.
            	if (new HashSet(associatedTerms).removeAll(descs)) {
              // do not replace by more precise annotation. already exists
            		associationDone = true; // in fact do nothing since already exists
                }
            }

            // not already in ancestors or descendants
            if (!associationDone) { 
            	associatedTerms.add(predictedTerm);
            	associationDone = true;
              }
          }
          }
          // Put back each time, because a newly created set is not yet stored.
          predictions.put(gene, associatedTerms);
        }
      }
    }

    return predictions;
  }
  
  /**
   * Randomly reassigns genes among the query tuples while each tuple keeps its chromosome and
   * positions. This breaks any link between a gene's annotations and its location.
   */
  private void shuffle(Set resultSet) {
    long t = System.currentTimeMillis();
    
    List tupleArray = new ArrayList(resultSet);

    Object[] currentTuple = null;
    for (int i=0 ; i<tupleArray.size() ; i++) {
      currentTuple = (Object[])tupleArray.get(i);
      // Index in i..size-1, so every permutation is as likely; a tuple may swap with itself.
      int randomRowIndex = i + (int)Math.floor(Math.random() * (tupleArray.size() - i));
      Object[] randomTuple = (Object[])tupleArray.get(randomRowIndex);
      // Only slot 0, the gene, is swapped; chromosome and position slots stay in place.
      Object memoGene = currentTuple[0];
      currentTuple[0] = randomTuple[0];
      randomTuple[0] = memoGene;
    }
    // The tuples were changed in place, so the set is refilled from the list that holds the same
    // arrays.
    resultSet.clear();
    resultSet.addAll(tupleArray);

    t = System.currentTimeMillis() - t;
    System.out.println("#### Genome shuffling done in " + t + " ms");
  }

  /**
   * Climbs subClassOf links recursively; a term with no parents is its own root. The set merges
   * roots reached through several paths, so a term under one ontology yields exactly one root.
   */
  private Set getRoots(Resource term) {
    Set roots = new HashSet();

    Set parents = term.getTargets(subClassOfProperty);
    if (parents == null) {
      roots.add(term);
    } else {
      Iterator parents_it = parents.iterator();
      while (parents_it.hasNext()) {
        roots.addAll(getRoots((Resource)parents_it.next()));
      }
    }

    return roots;
  }

  /**
   * Union of the roots of each term in the set.
   */
  private Set getRoots(Set terms) {
    Set roots = new HashSet();

    Iterator terms_it = terms.iterator();
    while (terms_it.hasNext()) {
      roots.addAll(getRoots((Resource)terms_it.next()));
    }

    return roots;
  }
  
  /**
   * Returns the most specific terms that are ancestors-or-self of term1 and also ancestors-or-self
   * of some term in terms2, or null when they share none.
   */
  private Set getMostSpecificCommonTerms(Resource term1, Set terms2) 
  throws AllontoException {
    Set allAncestorTerms1 = term1.getTargets(subClassOfProperty, Resource.TRANSITIVE_SEARCH);
    if (allAncestorTerms1 == null) allAncestorTerms1 = new HashSet();
    allAncestorTerms1.add(term1);
    
    Set allAncestorTerms2 = new HashSet();
    Iterator allTerms2_it = terms2.iterator();
    while (allTerms2_it.hasNext()) {
      Set ancs = ((Resource)allTerms2_it.next()).getTargets(
          subClassOfProperty, Resource.TRANSITIVE_SEARCH);
      if (ancs != null) {
        allAncestorTerms2.addAll(ancs);
      }
    }
    allAncestorTerms2.addAll(terms2);

    // The intersection holds every shared ancestor, including general ones near the root.
    Set commonTerms = new HashSet(allAncestorTerms1);
    commonTerms.retainAll(allAncestorTerms2);

    if (commonTerms.isEmpty()) {
      return null;
    }

    // commonTerms is the whole set of common ancestors for term1 and terms2
    // but we need the most precise ancestors
    // => need to remove all elements being ancestor of another
    boolean setChanged = false;
    // Each pass removes the ancestors of one member. For example, with common {A, B, C} where C is
    // a subclass of B and B of A, picking C removes A and B and leaves {C}. The !setChanged guard
    // stops the iterator right after a removal, because continuing on a modified set would throw
    // ConcurrentModificationException; a new pass then starts with a fresh iterator until a pass
    // removes nothing.
    do {
      setChanged = false;
      Iterator commonTerms_it = commonTerms.iterator();
      while ((!setChanged) && commonTerms_it.hasNext()) {
        Resource term = (Resource)commonTerms_it.next();
        Set ancestors = term.getTargets(subClassOfProperty, Resource.TRANSITIVE_SEARCH);
        if (ancestors != null) {
          setChanged = commonTerms.removeAll(ancestors);
        }
      }
    } while (setChanged );

    return commonTerms;
  }
}
