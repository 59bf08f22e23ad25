/*
 * Runs ColocTestPredictions end to end: it writes a prediction file and a known-annotation file
 * under the species prefix, runs main with standard output captured, and checks the tagged lines
 * it prints. A second case checks that main fails when those files are absent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ColocTestPredictionsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void sortsPredictionsIntoExactAncestorAndDescendantMatches() throws Exception {
    String specie = new File(folder.getRoot(), "test").getPath();
    // G116's ATP binding is unrelated to its known term, and G200 has no known term.
    Files.writeString(new File(specie + "_prediction.txt").toPath(), "G104\tGO:0000278\n"
        + "G112\tGO:0000278\nG116\tGO:0000278\nG116\tGO:0005524\nG200\tGO:0000278\n");
    Files.writeString(new File(specie + "_ensembl.txt").toPath(), "G104\tGO:0000278\n"
        + "G112\tGO:0007049\nG116\tGO:0000086\nG300\tGO:0000278\n");
    ColocTestPredictions.specie = specie; // read once, when the class loads
    System.setProperty("allonto.store", "stubs/example/store.tsv");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      ColocTestPredictions.main(new String[0]);
    } finally {
      // Standard output is restored in finally, so a failing main does not leave later tests
      // printing into the buffer.
      System.setOut(stdout);
    }
    // The lines are compared as a set, since their order is not checked. G200, with no known term,
    // and G300, with no prediction, give no line.
    assertEquals(Set.of("E\tG104\tGO:0000278", "A\tG112\tGO:0000278", "D\tG116\tGO:0000278"),
        new HashSet<>(out.toString().lines().toList()));
    // The set hides repeats, so the line count checks that no line is printed twice.
    assertEquals(3, out.toString().lines().count());
  }

  @Test
  public void stopsWhenAnInputFileIsMissing() {
    ColocTestPredictions.specie = new File(folder.getRoot(), "none").getPath();
    System.setProperty("allonto.store", "stubs/example/store.tsv");
    assertThrows(FileNotFoundException.class, () -> ColocTestPredictions.main(new String[0]));
  }
}
