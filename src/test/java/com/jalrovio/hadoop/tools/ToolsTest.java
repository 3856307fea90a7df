/*
 * Exercises two Hadoop tools against a JUnit temporary folder. BatchMv is given tab-separated
 * source and destination lines and is run as two workers in turn. GeneratePartitionLst writes a
 * SequenceFile, which is read back and checked. Helpers create source files, build move lines with
 * absolute paths, and combine the workers' results, and each test starts from a fresh folder.
 */
package com.jalrovio.hadoop.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Missing parent directories are created first, so nested names such as d/a can be seeded; the
     * content is written as UTF-8.
     */
    private File file(String name, String content) throws Exception {
        File f = new File(folder.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Runs the workers as BatchMv's main does; true when all of them succeeded. */
    private static boolean batchMv(boolean force, String... lines) throws Exception {
        boolean success = true;
        for (int i = 0; i < 2; i++) {
            // The non-short-circuit &= still runs worker 1 after worker 0 fails, so every worker
            // runs and the result is false if either returned false.
            success &= (Boolean) new BatchMv(Arrays.asList(lines), 2, i, force).call();
        }
        return success;
    }

    private String move(String src, String dst) {
        // Joins the two absolute paths with a tab, the line format that BatchMv is given.
        return new File(folder.getRoot(), src).getPath() + "\t" + new File(folder.getRoot(), dst).getPath();
    }

    @Test
    public void batchMvMovesEveryFileOverItsWorkers() throws Exception {
        file("a", "1");
        file("b", "2");
        file("c", "3");
        // None of x, y/z or their parents exist yet, so the moves must create the destination
        // directories.
        assertTrue(batchMv(false, move("a", "x/a"), move("b", "y/z/b"), move("c", "c2")));
        assertEquals("2", new String(Files.readAllBytes(new File(folder.getRoot(), "y/z/b").toPath())));
        assertTrue(new File(folder.getRoot(), "x/a").isFile() && new File(folder.getRoot(), "c2").isFile());
        assertFalse(new File(folder.getRoot(), "a").exists());
    }

    @Test
    public void batchMvForceSkipsMissingSourcesAndReplacesDestinations() throws Exception {
        file("a", "new");
        file("d/a", "old");
        // Without force, the missing source and the occupied destination make the run fail, and
        // d/a keeps its old content.
        assertFalse(batchMv(false, move("missing", "m"), move("a", "d/a")));
        assertEquals("old", new String(Files.readAllBytes(new File(folder.getRoot(), "d/a").toPath())));
        assertTrue(batchMv(true, move("missing", "m"), move("a", "d/a")));
        assertEquals("new", new String(Files.readAllBytes(new File(folder.getRoot(), "d/a").toPath())));
    }

    @Test
    public void generatePartitionLstWritesReduceNumMinusOneKeys() throws Exception {
        Path dst = new Path(folder.getRoot().getPath(), "partitions.lst");
        // With 4 reducers the list holds 4 - 1 = 3 split keys, zero-padded to six digits.
        GeneratePartitionLst.main(new String[] {dst.toString(), "4"});
        List<String> keys = new ArrayList<String>();
        try (SequenceFile.Reader reader = new SequenceFile.Reader(new Configuration(), SequenceFile.Reader.file(dst))) {
            assertEquals(NullWritable.class, reader.getValueClass());
            Text key = new Text();
            // The same Text is reused for each record, so its string is copied into the list every
            // time.
            while (reader.next(key, NullWritable.get())) {
                keys.add(key.toString());
            }
        }
        assertArrayEquals(new String[] {"000001", "000002", "000003"}, keys.toArray());
    }
}
