/*
 * Runs EssaiColoc once on the example store before any test, then checks its zone report and its
 * prediction file. It also calls makesPrediction directly on zones built by hand. The static
 * fields carry the run's output to every test, which only read it, so the tests can run in any
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One run of EssaiColoc on the example store, whose files the tests read. */
public class EssaiColocTest {

  /**
   * A class rule, so the folder outlives the single run and is deleted after the last test.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  static String coloc;
  static List<String> predictions;

  @BeforeClass
  public static void runOnExample() throws Exception {
    String specie = new File(folder.getRoot(), "example").getPath();
    System.setProperty("specie", specie);
    System.setProperty("allonto.store", "stubs/example/store.tsv");
    EssaiColoc.main(new String[0]);
    coloc = Files.readString(new File(specie + "_coloc.txt").toPath());
    predictions = Files.readAllLines(new File(specie + "_prediction.txt").toPath());
  }

  @Test
  public void writesTheZoneWithItsGeneMarkers() {
    assertTrue(coloc, coloc.contains("ONTOLOGY=biological_process\n"
        + "TERM=mitotic cell cycle ACC=GO:0000278 GENOME_FREQUENCY=17/430\n"
        + "IN ZONE CHROM=1 START=101000 END=120001 ZONE_FREQUENCY 17/20(UNK=2) PVALUE="));
    String zone = coloc.substring(coloc.indexOf("ZONE_FREQUENCY 17/20"));
    // The p-value is the text after the 7 characters of "PVALUE=", up to the end of that line.
    double pValue = Double.parseDouble(zone.substring(zone.indexOf("PVALUE=") + 7, zone.indexOf('\n')));
    assertTrue("p-value " + pValue, pValue < 1e-20);
    // G112 has only a term of another ontology, which shares no term with the zone's: unknown.
    assertTrue(zone, zone.contains("\nGENES=G101(=) G102(=) G103(=) G104(U) G105(=) G106(=) G107(=) G108(<) "
        + "G109(=) G110(=) G111(=) G112(U ) G113(=) G114(=) G115(=) G116(cell cycle) "));
  }

  @Test
  public void annotationsWithIeaEvidenceAreLeftOutOfTheCounts() {
    // G300 is annotated with mitotic cell cycle by IEA only: 17 genes count, not 18.
    assertTrue(coloc, coloc.contains("ACC=GO:0000278 GENOME_FREQUENCY=17/430"));
    assertTrue(coloc, !coloc.contains("ACC=GO:0000278 GENOME_FREQUENCY=18/430"));
  }

  @Test
  public void writesThePredictedGenes() {
    assertEquals(Set.of("G104\tGO:0000278", "G112\tGO:0000278", "G116\tGO:0000278"),
        new HashSet<>(predictions));
    assertEquals(3, predictions.size());
  }

  @Test
  public void predictsOnlyTheMostSpecificTermWhicheverZoneComesFirst() throws Exception {
    HibernateUtil.createDefaultSession(); // main closed it
    ColocResult cellCycle = zone("GO_0007049");
    ColocResult mitoticCellCycle = zone("GO_0000278");
    // Both orders of the two zones are tried, so the check fails if list order decides which term
    // G104 gets.
    for (List<ColocResult> zones : List.of(List.of(cellCycle, mitoticCellCycle),
        List.of(mitoticCellCycle, cellCycle))) {
      Map predictions = new EssaiColoc().makesPrediction(zones);
      // Only the mitotic cell cycle term is expected for G104, though the cell cycle zone holds
      // G104 too.
      assertEquals(Set.of(mitoticCellCycle.getTerm()),
          predictions.get(resource("http://www.example.org/gene#G104")));
    }
  }

  /**
   * A zone with only a term and the single gene G104; its other fields stay unset.
   */
  private static ColocResult zone(String term) {
    ColocResult zone = new ColocResult();
    zone.setTerm(resource("http://www.geneontology.org/owl#" + term));
    zone.setGenes(List.of(resource("http://www.example.org/gene#G104")));
    return zone;
  }

  /**
   * The factory keeps one Resource per URI, so these are the same objects that the loaded store
   * links.
   */
  private static Resource resource(String uri) {
    return AllontoFactory.getResourceFactory().getResource(uri);
  }
}
