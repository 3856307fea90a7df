/*
 * Runs small local MapReduce jobs through the old and new APIs to check the suffix library. A key
 * of the form name#n goes to reducer n, or to file part-NNNNN-n, and is written without its #n
 * suffix. A key without a suffix gets the usual placement. Identity map and reduce keep records as
 * read, so the output shows only where each record went and how its key was written.
 */
package com.jalrovio.hadoop.mapred.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.KeyValueTextInputFormat;
import org.apache.hadoop.mapred.lib.IdentityMapper;
import org.apache.hadoop.mapred.lib.IdentityReducer;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Small local jobs (LocalJobRunner) that set the library on them as a user would.
 */
public class SuffixLibraryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Partition of the suffix-free key c under hash partitioning with 3 reducers, computed with
     * the same formula HashPartitioner uses, so the tests need not hardcode where c lands.
     */
    private static final int C_PARTITION = (new Text("c").hashCode() & Integer.MAX_VALUE) % 3;

    private File input(String content) throws Exception {
        // newFolder fails if in already exists, so each test may call input only once.
        File in = folder.newFolder("in");
        Files.write(new File(in, "records").toPath(), content.getBytes(StandardCharsets.UTF_8));
        return in;
    }

    private String output(String name) throws Exception {
        // Reads a whole output file by name from out under the temporary folder.
        return new String(Files.readAllBytes(new File(folder.getRoot(), "out/" + name).toPath()), StandardCharsets.UTF_8);
    }

    private JobConf oldApiJob(int reducers) throws Exception {
        JobConf conf = new JobConf();
        // KeyValueTextInputFormat splits each line at the first tab, so a#2 is the key and v1 the
        // value.
        conf.setInputFormat(KeyValueTextInputFormat.class);
        conf.setMapperClass(IdentityMapper.class);
        conf.setReducerClass(IdentityReducer.class);
        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);
        conf.setNumReduceTasks(reducers);
        // The records are a#2 for reducer 2, b#0 for reducer 0, and c with no suffix.
        FileInputFormat.setInputPaths(conf, new Path(input("a#2\tv1\nb#0\tv2\nc\tv3\n").getPath()));
        FileOutputFormat.setOutputPath(conf, new Path(folder.getRoot().getPath(), "out"));
        return conf;
    }

    @Test
    public void oldApiPartitionerRoutesBySuffixAndStripsIt() throws Exception {
        JobConf conf = oldApiJob(3);
        conf.setPartitionerClass(SuffixIntPartitioner.class);
        assertTrue(JobClient.runJob(conf).isSuccessful());
        // c may hash into the same partition, so its line is removed before comparing; the written
        // keys have lost their suffix.
        assertEquals("a\tv1\n", output("part-00002").replace("c\tv3\n", ""));
        assertEquals("b\tv2\n", output("part-00000").replace("c\tv3\n", ""));
        // Builds the file name by appending one digit, which holds because C_PARTITION is below 3.
        assertTrue(output("part-0000" + C_PARTITION).contains("c\tv3\n"));
    }

    @Test
    public void suffixMultipleTextOutputFormatWritesToSuffixedFiles() throws Exception {
        JobConf conf = oldApiJob(1);
        // With one reducer writing part-00000, the output format appends -n from each key's suffix
        // to that name.
        conf.setOutputFormat(SuffixMultipleTextOutputFormat.class);
        assertTrue(JobClient.runJob(conf).isSuccessful());
        assertEquals("a\tv1\n", output("part-00000-2"));
        assertEquals("b\tv2\n", output("part-00000-0"));
        // The key without a suffix stays in the plain part file.
        assertEquals("c\tv3\n", output("part-00000"));
    }

    @Test
    public void newApiPartitionerRoutesBySuffixAndStripsIt() throws Exception {
        Job job = Job.getInstance();
        job.setInputFormatClass(org.apache.hadoop.mapreduce.lib.input.KeyValueTextInputFormat.class);
        job.setMapperClass(Mapper.class);
        job.setReducerClass(Reducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(3);
        // The new-API partitioner of the same name, from the mapreduce package.
        job.setPartitionerClass(com.jalrovio.hadoop.mapreduce.lib.partition.SuffixIntPartitioner.class);
        org.apache.hadoop.mapreduce.lib.input.FileInputFormat.setInputPaths(job,
                new Path(input("a#2\tv1\nb#0\tv2\nc\tv3\n").getPath()));
        org.apache.hadoop.mapreduce.lib.output.FileOutputFormat.setOutputPath(job,
                new Path(folder.getRoot().getPath(), "out"));
        assertTrue(job.waitForCompletion(false));
        // New-API reducers name their files part-r-NNNNN.
        assertEquals("a\tv1\n", output("part-r-00002").replace("c\tv3\n", ""));
        assertEquals("b\tv2\n", output("part-r-00000").replace("c\tv3\n", ""));
        assertTrue(output("part-r-0000" + C_PARTITION).contains("c\tv3\n"));
    }
}
