/*
 * Tests whether genes annotated with the same ontology term sit closer together along a chromosome
 * than chance would give, over 10000 random reshuffles of the genome. The code runs one OWL query
 * for gene, chromosome and position tuples. It then repeats three steps in order: shuffle moves
 * the gene column across tuples so that positions stay fixed; memorizeResults rebuilds the shared
 * static maps from the shuffled tuples; computePvalues reads those maps and writes one file per
 * chromosome for each pass. Each pass depends on the static fields being rebuilt between the
 * shuffle and the search.
 */
import cern.jet.stat.Probability;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.OwlQuery;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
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

public class EssaiColocRandom {
	private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
	/**
	 * These property resources are set by doQuery. memorizeResults, computePvalues, getRoots and
	 * getMostSpecificCommonTerms read them, so doQuery must run before any of those methods.
	 */
	private static Resource subClassOfProperty = null;
	private static Resource superClassOfProperty = null;
	private static Resource annotatesInvProperty = null;
	private static Resource nameProperty = null;
	
	/**
	 * Read from the "specie" system property and used only in output text and file names; when the
	 * property is absent, string concatenation writes "null" in its place.
	 */
	static String specie = System.getProperty("specie");
	/**
	 * Counts, for each term, how many genes carry that term or one of its descendants. Each gene
	 * adds a given term at most once, because it adds a set.
	 */
	static Bag termsUse = new HashBag();
	/**
	 * Maps a chromosome name to a map from term to the sorted set of start positions of the genes
	 * that carry the term, directly or through a descendant.
	 */
	static Map termPositionsByChrom = new HashMap();
	/**
	 * Maps a chromosome name to a map from start position to gene, sorted by position, so subMap
	 * can return the genes in a position range.
	 */
	static Map genesPositionByChrom = new HashMap();
	/**
	 * Set to the number of query tuples. This can exceed the sum of the chromosome map sizes when
	 * two genes share a start position.
	 */
	static int totalNbGenes = 0;
	/**
	 * Index of the current shuffle pass; it also becomes the suffix of every output file written
	 * during that pass.
	 */
	static int shuffleNb = 0;

    private static Log log = LogFactory.getLog(EssaiColocRandom.class);
    
    /**
     * Application main method.
     * @param args    The command line arguments, <b><i>none are available</i></b>.
     */
    public static void main(String[] args) throws Exception {
    	try {
            // The Hibernate session must exist before any resource or query call; the finally
            // block closes it even when process fails.
            HibernateUtil.createDefaultSession();
            new EssaiColocRandom().process();
    	} catch (HibernateException he) {
    		he.printStackTrace();
    	} catch (AllontoException ae) {
    		ae.printStackTrace();
    	} finally {
    		HibernateUtil.closeSession();
    	}
    }

    private void process() throws AllontoException {
    	
        // The query runs once; every pass reuses these tuples, and shuffle rearranges them in
        // place.
        Set results = doQuery();
    	shuffleNb = 0;
    	while (shuffleNb < 10000) {
    		System.out.println("processing shuffle=" + shuffleNb);
    		// Every pass, including the first, shuffles before measuring, so no output file
    		// describes the unshuffled genome.
    		shuffle(results);
    		// reinitialise des variables de stockage
    		genesPositionByChrom = new HashMap();
    		termsUse = new HashBag();
    		termPositionsByChrom = new HashMap();
    		totalNbGenes = 0;
    		memorizeResults(results); // calcule termsUse, termPositionsByChrom, genesPositionByChrom
    		computePvalues();
    		shuffleNb++;
    	}
    }
 
    private Set doQuery() throws AllontoException {
        long t = System.currentTimeMillis();

        	// QUERY
        		// declarations of resources
    		resourceFactory.setMemoryCached(false);
        		subClassOfProperty = resourceFactory.getSubClassProperty();
        		superClassOfProperty = resourceFactory.getSuperClassProperty();
        		// Following the inverse of "annotates" from a gene yields the terms that annotate
        		// it; memorizeResults and computePvalues rely on this direction.
        		annotatesInvProperty = resourceFactory.getResource("http://www.unice.fr/bioinfo/owl/biowl#annotates").getInverse();
        		nameProperty = resourceFactory.getResource("http://www.w3.org/2000/01/rdf-schema#label");
        	// A missing property is only printed; execution continues, and later calls will then
        	// run with a null property.
        	if ( (subClassOfProperty == null) || (annotatesInvProperty == null) || (nameProperty == null)) {
        		System.out.println("unable to retrieve property");
        		System.out.println("subclassOf=" + subClassOfProperty);
        		System.out.println("annotatesInv=" + annotatesInvProperty);
        		System.out.println("nameProperty=" + nameProperty);
        	}
        	
        		// query declaration
        	OwlQuery oquery = new OwlQuery();
        	// Each triple pattern binds a query variable, and a gene is returned only if it has
        	// every pattern.
        	oquery.addQuery("?gene", "http://www.unice.fr/bioinfo/owl/biowl#chromosome", "?chrom");
        	oquery.addQuery("?gene", "http://www.unice.fr/bioinfo/owl/biowl#startPos", "?startpos");
        	oquery.addQuery("?gene", "http://www.unice.fr/bioinfo/owl/biowl#startPos", "?endpos");
        		// variables filling
        	List queryVars = new Vector();
        	// The order of these names fixes the tuple layout that memorizeResults reads: 0 is the
        	// gene, 1 the chromosome, 2 and 3 the positions.
        	queryVars.add("gene");
        	queryVars.add("chrom");
        	queryVars.add("startpos");
        	queryVars.add("endpos");
        	oquery.setResultVars(queryVars);
        		// query preparation
        	oquery.prepareQuery();
        		// query execution
        	Set results = oquery.getResults();
            t = System.currentTimeMillis() - t;
            System.out.println("#### Query done in " + t + " ms");
            return results;
    }
    
    private void memorizeResults(Set results) throws AllontoException {
        long t = System.currentTimeMillis();

        totalNbGenes = results.size();
        Iterator it = results.iterator();
        while (it.hasNext()) {
			Entity[] tuple = (Entity[]) it.next();
	       	Resource gene = (Resource) tuple[0];
	        String chrom = ((StringValue)tuple[1]).getValue();
	        // Positions arrive as strings; Integer.valueOf throws NumberFormatException on a
	        // non-numeric value, which ends the run.
	        Integer startPos = Integer.valueOf(((StringValue)tuple[2]).getValue());
	        Integer endPos = Integer.valueOf(((StringValue)tuple[3]).getValue());
	        	// FILL GENES POSITION
	        SortedMap genesPosition = (SortedMap) genesPositionByChrom.get(chrom);
	        if (genesPosition == null) {
	        	genesPosition = new TreeMap();
	        }
	        // Genes are keyed by start position, so a second gene at the same start replaces the
	        // first in the map after this message is printed.
	        if (genesPosition.get(startPos) != null) {
	        	System.out.println("conflict. in " + startPos + " on chrom=" + chrom + ": " + gene + " and " + genesPosition.get(startPos));
	        }
	        genesPosition.put(startPos, gene);
	        genesPositionByChrom.put(chrom, genesPosition);
	        
	        	// FILL TERM INFORMATION
	        Set allTerms = gene.getTargets(annotatesInvProperty);
	        // A gene without annotations still enters the position map, so it counts toward the
	        // size of any cluster around it, but it adds nothing to termsUse.
	        if (allTerms != null) {
		        Set allAncestorTerms = new HashSet();
		        Iterator allTerms_it = allTerms.iterator();
		        while (allTerms_it.hasNext()) {
		        	// The transitive search returns every ancestor, so a gene annotated with a
		        	// specific term also counts for all of that term's more general terms.
		        	Set ancs = ((Resource)allTerms_it.next()).getTargets(subClassOfProperty, Resource.TRANSITIVE_SEARCH);
		        	if (ancs != null) {
		        		allAncestorTerms.addAll(ancs);
		        	}
		        }
		        allAncestorTerms.addAll(allTerms);
		
		        termsUse.addAll(allAncestorTerms);
		        
		        Map termPositions = (Map) termPositionsByChrom.get(chrom);
		        if (termPositions == null) {
		        	termPositions = new HashMap();
		        }
		
		        Iterator allAncestorTerms_it = allAncestorTerms.iterator();
		        while (allAncestorTerms_it.hasNext()) {
		        	Resource term = (Resource) allAncestorTerms_it.next();
		 	        SortedSet positions = (SortedSet) termPositions.get(term);
		        	if (positions == null) {
		        		positions = new TreeSet();
		        	}
		        	// Positions are stored as the start position, the same key used in
		        	// genesPositionByChrom, so position ranges can be mapped back to genes.
		        	positions.add(startPos);
		        	termPositions.put(term, positions);
		        }
		        termPositionsByChrom.put(chrom, termPositions);
	        }
        }
        t = System.currentTimeMillis() - t;
        System.out.println("#### Information collected in " + t + " ms");
    }
    private void computePvalues() throws AllontoException {
        long t = System.currentTimeMillis();

        // Chromosomes are iterated from the gene map, which holds every chromosome with at least
        // one gene, annotated or not.
        Iterator chrom_it = genesPositionByChrom.keySet().iterator();
        while (chrom_it.hasNext()) {
        	String chrom = (String) chrom_it.next();

        	System.out.println("nb genes on genome=" + totalNbGenes + ", nb genes on chromosome=" + ((Map) genesPositionByChrom.get(chrom)).size());
        	// Collects the report text for this chromosome, keyed by p-value so it can be written
        	// out in ascending order.
        	SortedMap outLines = new TreeMap();
        	
        	Map termPositions = (Map) termPositionsByChrom.get(chrom);
        	// A chromosome with no annotated genes has nothing to test and gets no output file.
        	if (termPositions == null || termPositions.isEmpty()) {
        		continue;
        	}
        	Iterator terms_it = termPositions.entrySet().iterator();
        	while (terms_it.hasNext()) {
        		Map.Entry entry = (Map.Entry) terms_it.next();
        		Resource term = (Resource) entry.getKey();
        		// The TreeSet yields ascending positions, so index i through j covers consecutive
        		// annotated genes in chromosome order.
        		List positions = new ArrayList((Set)entry.getValue());
        			// Test 1: is each term enriched in any continuous subset of positions?
        		boolean titleTermPrinted = false;
            	StringBuffer outBuffer = new StringBuffer();
            	int selectedClusterStart = 0;
            	int selectedClusterEnd = 0;
        		// Window start over the term's sorted positions on this chromosome; the last start
        		// tried is positions.size()-2.
        		for (int i=0; i<positions.size()-1; i++) {// -1 so that there is at least 2 genes annotated by the term in the cluster
            		// The upper end starts at most 20 annotated positions past i and moves down.
            		// Example: with 30 positions, i=3 and selectedClusterEnd=10, j tries 23 down
            		// to 11.
            		for (int j=Math.min(positions.size()-1, i+20); j>Math.max(i, selectedClusterEnd); j--) {// >max() so that the selected cluster is not reduced
            			Integer startPos = (Integer) positions.get(i);
            			// subMap excludes its upper key, so adding 1 keeps the gene that starts
            			// exactly at the last annotated position.
            			Integer endPos = new Integer((Integer) positions.get(j)+1);
            			Map clusterMap = ((SortedMap) genesPositionByChrom.get(chrom)).subMap(startPos, endPos);
            			int clusterNbGenes = clusterMap.size();
                   		// Windows holding more than 20 genes, annotated or not, are skipped; since
                   		// j only shrinks, a later, narrower j may still qualify.
                   		if (clusterNbGenes > 20) {// max 20 genes in region
                    		continue;
                   		} 
                	double N = totalNbGenes;
                	double q = termsUse.getCount(term);
                	double n = clusterNbGenes;
                	// k counts the annotated genes in the window, which are the positions i
                	// through j inclusive.
                	double k = j - i + 1;
                   			// Binomial P value
                	// binomialComplemented(k-1, n, p) is P(X >= k) for X ~ Binomial(n, p), with p
                	// the genome frequency q/N. Example: N=20000, q=200 gives p=0.01; n=10, k=5
                	// gives about 2.4e-8, which passes.
                	double pValue = Probability.binomialComplemented((int)k-1, (int)n, q/N);
                	// On the first j that passes the threshold, the window is recorded and the
                	// inner loop stops, so each start i keeps only its widest significant window.
                	if (pValue < 0.0000001) {
                 		if (!titleTermPrinted) {
                    		// The ontology label comes from whichever root the set's iterator
                    		// gives first; a term with several roots shows only one of them.
                    		Set ontologyRoots = getRoots(term);
                    		StringValue ontologyNameSv = (StringValue) ((Resource)ontologyRoots.iterator().next()).getTarget(nameProperty);
                    		String ontologyName = "";
                    		if (ontologyNameSv != null) {
                    			ontologyName = ontologyNameSv.getValue();
                    		}
                    		outBuffer.append("\nONTOLOGY=" + ontologyName);
                    		
                    		StringValue termNameSv = (StringValue) term.getTarget(nameProperty);
                    		String termName = "";
                    		if (termNameSv != null) {
                    			termName = termNameSv.getValue();
                    		}
                    		String termAcc = term.getDisplayAcc();
                    		outBuffer.append("\nTERM=" + termName + " ACC=" + termAcc + " GENOME_FREQUENCY=" + (int)q + "/" + (int)N);
                    		titleTermPrinted = true;
                		}
                		// Each gene in the window gets a tag: "(U)" for no annotations, "(=)" for
                		// a direct annotation, "(<)" for a more specific one, or the names of the
                		// most specific terms it shares with the tested term.
                		StringBuffer listGenes = new StringBuffer();
                		listGenes.append("\nGENES=");
                		int nbNotAnnotatedGenes = 0;
                		Iterator clusterMap_it = clusterMap.values().iterator();
                        while (clusterMap_it.hasNext()) {
                        	Resource gene = (Resource) clusterMap_it.next();
                       		listGenes.append(gene.getDisplayAcc());
                       		Set annots = gene.getTargets(annotatesInvProperty);
                       		if (annots == null) {
                       			listGenes.append("(U) ");
                       			nbNotAnnotatedGenes++;
                       		} else if (annots.contains(term)) {
            		     		listGenes.append("(=) ");
                       		} else {
                       			// The ancestors of the gene's own annotations are gathered; if the
                       			// tested term is among them, the gene is annotated below that
                       			// term.
                       			Set allTerms = new HashSet();
                       			Iterator annots_it = annots.iterator();
                       			while (annots_it.hasNext()) {
                       				Set ancs = ((Resource)annots_it.next()).getTargets(subClassOfProperty, Resource.TRANSITIVE_SEARCH);
                       				if (ancs != null) {
                       					allTerms.addAll(ancs);
                       				}
                       			}
                       			allTerms.add(annots);
                       			if (allTerms.contains(term)) {
                       				listGenes.append("(<) ");
                       			} else {
                       				// If nothing is shared, the gene is tagged "(U )" and also
                       				// counted as unannotated in the UNK total.
                       				Set commonTerms = null;
                       				if (annots != null) {
                       					commonTerms = getMostSpecificCommonTerms(term, annots);
                       				}
                       				if (commonTerms == null) {
                       					listGenes.append("(U ) ");
                       					nbNotAnnotatedGenes++;
                       				} else {
                       					listGenes.append("(");
                       					Iterator commonTerms_it = commonTerms.iterator();
                       					while (commonTerms_it.hasNext()) {
                        					StringValue termNameSv = (StringValue) ((Resource)commonTerms_it.next()).getTarget(nameProperty);
                        					String termName = "";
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
                       			}
                       		}                      		
                    	}
                        outBuffer.append("\nIN ZONE CHROM=" + chrom + " START=" + startPos + " END=" + endPos + " ZONE_FREQUENCY " + (int)k + "/" + clusterNbGenes + "(UNK=" + nbNotAnnotatedGenes + ") PVALUE=" + pValue);
                        outBuffer.append(listGenes);
                        // Keyed by p-value, so the file lists zones from smallest p-value up; on a
                        // tie the entry already there is kept in front of this one.
                        Object tied = outLines.get(new Double(pValue));
                        outLines.put(new Double(pValue), (tied == null ? "" : tied + "\n") + outBuffer.toString());
                        // Later starts i only try ends beyond this j, which stops a window that
                        // lies inside one already reported from being reported again.
                        selectedClusterStart = i;
                        selectedClusterEnd = j;
                		break;
                	}// test 1
            		} // j
        		} // i
        	}
        	if (outLines.isEmpty()) {
        		continue;
        	}
        	PrintWriter out = null;
        	// Chromosome and pass number go into the name; the file is overwritten, not appended,
        	// so rerunning with the same property replaces earlier results.
        	String outputFile = specie + "_" + chrom + "." + shuffleNb;
        	try {
        		out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)));
        	} catch (IOException ioe) {
        		log.fatal("Cannot create outputFile=" + outputFile);
        		// Any failure to open a file ends the whole run, including every remaining shuffle
        		// pass.
        		System.exit(1);
        	}
        	out.println("**************************************************");
        	out.println("Analysis of chromosome " + chrom + " of " + specie);
        	out.println("nb genes on genome=" + totalNbGenes);
        	out.println("nb genes on chromosome=" + ((Map) genesPositionByChrom.get(chrom)).size());
        	out.println("**************************************************");
        	Iterator out_it = outLines.values().iterator();
        	while (out_it.hasNext()) {
        		out.println(out_it.next());
        	}
        	out.flush();
        	out.close();
    	}
    	
        t = System.currentTimeMillis() - t;
        System.out.println("#### Search done in " + t + " ms");
    }

    /**
     * Randomizes which gene sits at each chromosome position: the gene column is permuted across
     * tuples, and each tuple's chromosome and positions stay in place.
     */
    private void shuffle(Set resultSet) {
        long t = System.currentTimeMillis();

        // A list allows access by index; the swaps change the tuple arrays themselves, so the
        // arrays held in the set change too.
        List tupleArray = new ArrayList(resultSet);
		for (int i = 0; i < tupleArray.size(); i++) {
			Object[] currentTuple = (Object[]) tupleArray.get(i);
			// Take a random row among this one and those after it, so every permutation is as likely
			int randomRowIndex = i + (int)Math.floor(Math.random()*(tupleArray.size() - i));
			Object[] randomTuple = (Object[]) tupleArray.get(randomRowIndex);
			// Switch the GENEs
			Object memoGene = currentTuple[0];
			currentTuple[0] = randomTuple[0];
			randomTuple[0] = memoGene;
		}
		// Put the resultSet updated
		resultSet.clear();
		resultSet.addAll(tupleArray);
		
        t = System.currentTimeMillis() - t;
        System.out.println("#### Genome shuffling done in " + t + " ms");
    }

    /**
     * Returns the terms without parent reached from the given term.
     * @param term
     * @return the root terms
     */
    private Set getRoots(Resource term) {
    	Set roots = new HashSet();
    	Set parents = term.getTargets(subClassOfProperty);
    	if (parents == null) {
    		roots.add(term);
    	} else {
    		Iterator parents_it = parents.iterator();
    		while (parents_it.hasNext()) {
    			roots.addAll(getRoots((Resource) parents_it.next()));
    		}
    	}
		return roots;
    }
    
    /**
     * Unions the roots of every term in the set by calling the single-term version for each one.
     */
    private Set getRoots(Set terms) {
    	Set roots = new HashSet();
    	Iterator terms_it = terms.iterator();
    	while (terms_it.hasNext()) {
    		roots.addAll(getRoots((Resource) terms_it.next()));
    	}
		return roots;
    }
    
    /**
     * Finds the terms that term1 shares with the annotation set terms2, counting each term
     * together with all of its ancestors, and keeps only those not above another shared term.
     * Example: if shared terms A, B, C form a chain with C the most specific, removing C's
     * ancestors leaves just C.
     */
    private Set getMostSpecificCommonTerms(Resource term1, Set terms2) throws AllontoException {
    	Set allAncestorTerms1 = term1.getTargets(subClassOfProperty, Resource.TRANSITIVE_SEARCH);
    	if (allAncestorTerms1 == null) {
    		allAncestorTerms1 = new HashSet();
    	}
    	allAncestorTerms1.add(term1);
	    Set allAncestorTerms2 = new HashSet();
	    Iterator allTerms2_it = terms2.iterator();
	    while (allTerms2_it.hasNext()) {
	    	Set ancs = ((Resource)allTerms2_it.next()).getTargets(subClassOfProperty, Resource.TRANSITIVE_SEARCH);
	    	if (ancs != null) {
	    		allAncestorTerms2.addAll(ancs);
	    	}
	    }
	    allAncestorTerms2.addAll(terms2);
        Set commonTerms = new HashSet(allAncestorTerms1);
        commonTerms.retainAll(allAncestorTerms2);
        // Null, not an empty set, signals that nothing is shared; computePvalues checks for null.
        if (commonTerms.isEmpty()) {
        	return null;
        }

        // Remove the ancestors from the resulting commonTerms set
        boolean setChanged = false;
        // After any removal, the iteration starts over from a new iterator, since the set has just
        // been changed under the old one; the loop ends when a full pass removes nothing.
        do {
        	setChanged = false;
        	Iterator commonTerms_it = commonTerms.iterator();
        	while ((!setChanged) && commonTerms_it.hasNext()) {
        		Set ancestors = ((Resource) commonTerms_it.next()).getTargets(subClassOfProperty, Resource.TRANSITIVE_SEARCH);
        		if (ancestors != null) {
        			setChanged = commonTerms.removeAll(ancestors);
        		}
        	}
        } while (setChanged);

		return commonTerms;
    }

}
