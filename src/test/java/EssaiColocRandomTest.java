import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EssaiColocRandomTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void runsAllShufflesAndWritesEachZoneFileWithItsHeading() throws Exception {
    // 130 genes on five start positions of one chromosome, five of them with the term: a shuffle
    // that spreads these five over the five positions gives a zone of p-value (5/130)^5 < 1e-7.
    // The term's parent has the same zone, with the same p-value.
    StringBuilder store = new StringBuilder("@prefix\tbw\thttp://www.unice.fr/bioinfo/owl/biowl#\n"
        + "@prefix\tg\thttp://www.example.org/gene#\n"
        + "http://www.geneontology.org/owl#GO_0007049\thttp://www.w3.org/2000/01/rdf-schema#label\t\"cell cycle\"\n"
        + "http://www.geneontology.org/owl#GO_0007049\thttp://www.w3.org/2000/01/rdf-schema#subClassOf\t"
        + "http://www.geneontology.org/owl#GO_0008150\n");
    for (int i = 0; i < 130; i++) {
      store.append("g:G" + i + "\tbw:chromosome\t\"1\"\ng:G" + i + "\tbw:startPos\t\"" + (i % 5) * 1000 + "\"\n");
      if (i < 5) {
        store.append("http://www.geneontology.org/owl#GO_0007049\tbw:annotates\tg:G" + i + "\n");
      }
    }
    File storeFile = folder.newFile("store.tsv");
    Files.writeString(storeFile.toPath(), store);
    System.setProperty("specie", new File(folder.getRoot(), "test").getPath());
    System.setProperty("allonto.store", storeFile.getPath());
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(OutputStream.nullOutputStream()));
    try {
      EssaiColocRandom.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }

    assertEquals(10000, EssaiColocRandom.shuffleNb);
    File[] zoneFiles = folder.getRoot().listFiles((dir, name) -> name.startsWith("test_1."));
    // The genes start spread over the positions: without shuffling, every round would write a file.
    assertTrue(zoneFiles.length + " files", zoneFiles.length > 0 && zoneFiles.length < 5000);
    for (File zoneFile : zoneFiles) {
      String text = Files.readString(zoneFile.toPath());
      assertTrue(text, text.contains("Analysis of chromosome 1 of " + folder.getRoot() + "/test\n"
          + "nb genes on genome=130\nnb genes on chromosome=5\n"));
      assertTrue(text, text.contains("ZONE_FREQUENCY 5/5(UNK=") && text.contains(") PVALUE=8.4165"));
      assertTrue(text, text.contains("TERM=cell cycle ACC=GO:0007049") && text.contains("ACC=GO:0008150"));
    }
  }
}
