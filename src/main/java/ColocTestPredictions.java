/*
 * Compares predicted ontology terms per gene against reference terms per gene for the species
 * named by the "specie" system property, and prints one tab-separated line per predicted term with
 * a category letter, the gene and the term accession. main looks up the subclass and superclass
 * properties, opens the default Hibernate session, runs process and closes the session in finally.
 * process reads the prediction file first so its gene names can filter the reference file, then
 * classifies each predicted term as exact (E), ancestor (A) or descendant (D) using transitive
 * searches over those two properties.
 */
import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.hibernate.HibernateException;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sort the predictions into categories: exact matching (E), ancestor
 * matching (A) and descendant matching (D) against the ontology terms
 * associated to the gene
 */

public class ColocTestPredictions {
    private static Log log = LogFactory.getLog(ColocTestPredictions.class);

    /**
     * Shared factory used both to fetch the hierarchy properties in main and to resolve term names
     * to Resource objects while reading files.
     */
    private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

    // properties
    private static Resource subClassOfProperty = null;

    private static Resource superClassOfProperty = null;

    private static Resource annotatesInvProperty = null;

    private static Resource nameProperty = null;
    
    private static Resource hasEvidenceProperty = null;
    
    private static Resource evidence_IEA = null;

    private static Resource transcribedIn = null;

    private static Resource translatedIn = null;

    private static Resource xref = null;

    private static Resource sourceDatabase = null;

    private static Resource database_Uniprot = null;

    // input specie
    static String specie = System.getProperty("specie");

    static Bag termsUse = new HashBag();

    static Map termPositionsByChrom = new HashMap();

    static Map genesPositionByChrom = new HashMap();

    static int totalNbGenes = 0;

    static Bag bagOfOntologyRoots = new HashBag();

    /**
     * Term names are turned into resource URIs by replacing ':' with '_' and prepending this
     * prefix, so "GO:0005634" becomes this prefix followed by "GO_0005634".
     */
    static String prefix = "http://www.geneontology.org/owl#";

    public static void main(String[] args) throws Exception {
        // These properties must be set before process runs, because the ancestor and descendant
        // searches pass them to getTargets; the null check below only prints and execution
        // continues.
        subClassOfProperty = resourceFactory.getSubClassProperty();
        superClassOfProperty = resourceFactory.getSuperClassProperty();

        if (subClassOfProperty == null || superClassOfProperty == null) {
            System.out.println("unable to retrieve property");
            System.out.println("subclassOf=" + subClassOfProperty);
            System.out.println("superclassOf=" + superClassOfProperty);
        }

        try {

            // The session is opened before any resource lookup, and the finally block closes it
            // even when process throws.
            HibernateUtil.createDefaultSession();
            new ColocTestPredictions().process();

        } catch (HibernateException he) {
            he.printStackTrace();
        } catch (AllontoException ae) {
            ae.printStackTrace();
        } finally {
            HibernateUtil.closeSession();
        }
    }

    private void process() throws AllontoException, FileNotFoundException {

        String predictionFile = specie + "_prediction.txt";
        // A null filter keeps every line of the prediction file.
        Map predictionsMap=readAssociationFile(predictionFile,null);

        String ensemblFile = specie + "_ensembl.txt";
        // Passing the prediction genes as the filter means only reference lines for genes that
        // also have predictions are resolved and stored.
        Map ensemblMap=readAssociationFile(ensemblFile,predictionsMap.keySet());
        Iterator predictions_it=predictionsMap.entrySet().iterator();
        while (predictions_it.hasNext())
        {
            Map.Entry entry=(Map.Entry)predictions_it.next();
            String gene = (String)entry.getKey();
            Collection associatedTerms=(Collection) ensemblMap.get(gene);
            // Genes without reference terms are skipped entirely and produce no output lines.
            if (associatedTerms==null) continue;
            
            Iterator predictedTerms_it=((Collection)entry.getValue()).iterator();
            while (predictedTerms_it.hasNext()) {
                Resource term=(Resource) predictedTerms_it.next();
                if (associatedTerms.contains(term))
                {
                    System.out.println("E\t"+gene+"\t"+term.getDisplayAcc());
                }
                else
                {
                	// look for ancestors, then descendants
                    Set ancestors =  term.getTargets(subClassOfProperty,Resource.TRANSITIVE_SEARCH);
                    // Ancestors of the predicted term come from a transitive search along
                    // subClassOf, so A means some reference term is a more general term than the
                    // prediction.
                    if (ancestors!=null)
                    {
                        // removeAll runs on a copy so the gene's reference set stays intact for
                        // the next predicted term; it returns true as soon as at least one
                        // reference term is among the ancestors.
                        Set tempSet=new HashSet(associatedTerms);
                        if (tempSet.removeAll(ancestors))
                        {
                            System.out.println("A\t"+gene+"\t"+term.getDisplayAcc());
                            // Skipping the descendant check means a term matching in both
                            // directions is reported only once, as A.
                            continue;
                        }
                    }
                    // Descendants come from the superclass direction, so D means some reference
                    // term is more specific than the prediction; a term matching nowhere prints
                    // nothing.
                    Set descendants =  term.getTargets(superClassOfProperty,Resource.TRANSITIVE_SEARCH);
                    if (descendants!=null)
                    {
                        Set tempSet=new HashSet(associatedTerms);
                        if (tempSet.removeAll(descendants))
                        {
                            System.out.println("D\t"+gene+"\t"+term.getDisplayAcc());
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a map from gene name to a Set of resolved term Resources, one entry per tab-separated
     * line whose first token is the gene and second the term; repeated pairs collapse in the Set.
     */
    private Map readAssociationFile(String fileName,Collection geneFilter) throws AllontoException, FileNotFoundException {
    	Map associationMap=new HashMap();
    	
        BufferedReader predBuffer = new BufferedReader(new FileReader(new File(fileName)));
        String line = null;
        try {
            line = predBuffer.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        while (line != null) {
            StringTokenizer tokenizer = new StringTokenizer(line, "\t");
            // A line with fewer than two tab-separated tokens makes nextToken throw
            // NoSuchElementException.
            String geneName = tokenizer.nextToken();
            String termName = tokenizer.nextToken();
            if (geneFilter==null || geneFilter.contains(geneName))
            {
	            termName = termName.replace(':', '_');
	            Resource term = resourceFactory.getResource(prefix + termName ,false);
	            if (term == null) {
	                log.fatal("term " + termName + " not found when reading "+fileName);
	                // An unresolvable term stops the whole JVM with status 1 rather than skipping
	                // the line.
	                System.exit(1);
	            }
	            Set associatedTerms=(Set)associationMap.get(geneName);
	            if (associatedTerms==null){
	            	associatedTerms=new HashSet();	            	
	            }
                associatedTerms.add(term);
	            // Putting the set back on every line is needed only the first time for a gene,
	            // when the set was just created; later puts replace it with the same object.
	            associationMap.put(geneName,associatedTerms);
            }
            
            try {
                line = predBuffer.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            predBuffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return associationMap;

    }

}
