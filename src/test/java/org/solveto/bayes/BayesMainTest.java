/*
 * Runs Main in a child JVM whose working folder is a fresh temporary folder and checks its
 * standard output. One case copies the 7-22.txt dump from the test resources and expects six
 * lines, each with a category, a finite negative score and a package name, in order; a missing
 * dump must print "Invalid data" and an empty dump "No data". runMain starts the child with this
 * JVM's java binary and class path, sends stderr to a file, reads all of stdout and requires exit
 * code 0 within 60 seconds.
 */
package org.solveto.bayes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main as the command does: a separate java process whose working folder holds (or lacks) the
 * dump 7-22.txt.
 */
public class BayesMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsCategoryAndScorePerNotification() throws Exception {
        File dir = tmp.newFolder();
        try (InputStream in = getClass().getResourceAsStream("/bayes/7-22.txt")) {
            // The copy goes under the name Main reads from its working folder.
            Files.copy(in, new File(dir, "7-22.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The expected category and package of each output line, in dump order.
        String[] expected = {"ham", "ham", "ham", "spam", "spam", "spam"};
        String[] packages = {"com.whatsapp", "com.google.android.gm", "com.whatsapp",
                "com.shop.deals", "com.game.coins", "com.shop.deals"};

        List<String> lines = runMain(dir);

        // The line list is the failure message, so a mismatch shows the whole output.
        assertEquals(lines.toString(), expected.length, lines.size());
        for (int i = 0; i < expected.length; i++) {
            String line = lines.get(i);
            // Lines look like "cat <category>\tp <score> - tokens ...\t<package>".
            assertTrue(line, line.startsWith("cat " + expected[i] + "\tp "));
            // The score sits between "\tp " (the + 3 skips those three characters) and " - tokens
            // ".
            String score = line.substring(line.indexOf("\tp ") + 3, line.indexOf(" - tokens "));
            float p = Float.parseFloat(score);
            assertTrue(line, p < 0 && !Float.isInfinite(p));
            assertTrue(line, line.endsWith("\t" + packages[i]));
        }
    }

    @Test
    public void missingDumpGivesMessage() throws Exception {
        File dir = tmp.newFolder();

        List<String> lines = runMain(dir);

        assertEquals(1, lines.size());
        assertEquals("Invalid data", lines.get(0));
    }

    @Test
    public void emptyDumpGivesMessage() throws Exception {
        File dir = tmp.newFolder();
        // An existing but empty file must give a different message from a missing one.
        assertTrue(new File(dir, "7-22.txt").createNewFile());

        List<String> lines = runMain(dir);

        assertEquals(1, lines.size());
        assertEquals("No data", lines.get(0));
    }

    /** Runs Main in dir on this test's class path; returns its standard output lines. */
    private static List<String> runMain(File dir) throws IOException, InterruptedException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                Main.class.getName());
        pb.directory(dir);
        // Sending stderr to a file keeps it out of the checked output, and the child cannot block
        // on an unread error pipe.
        pb.redirectError(new File(dir, "stderr.txt"));
        Process process = pb.start();
        byte[] out;
        try (InputStream in = process.getInputStream()) {
            // Reading stdout to its end before waitFor keeps the child from blocking on a full
            // output pipe.
            out = in.readAllBytes();
        }
        // waitFor returns false if the child is still running after 60 seconds.
        assertTrue("Main timed out", process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        List<String> lines = new ArrayList<String>();
        // Empty pieces, such as the one after a trailing newline, are dropped.
        for (String line : new String(out, StandardCharsets.UTF_8).split("\n")) {
            if (line.length() > 0) {
                lines.add(line);
            }
        }
        return lines;
    }
}
