/*
 * Sends a key ending in '#N' to reducer N modulo the reducer count; any other key uses hash
 * partitioning.
 */
package com.jalrovio.hadoop.mapreduce.lib.partition;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.lib.partition.HashPartitioner;

public class SuffixIntPartitioner extends HashPartitioner<Text, Text> {
    @Override
    public int getPartition(Text key, Text value, int numReduceTasks) {
        String strKey = key.toString();
        int idx = strKey.lastIndexOf("#");
        if (idx != -1) {
            // Rewrites the caller's key in place, so "a#7" becomes "a" and, with 4 reducers, goes
            // to partition 3.
            key.set(strKey.substring(0, idx));
            return Integer.parseInt(strKey.substring(idx + 1)) % numReduceTasks;
        } else {
            return super.getPartition(key, value, numReduceTasks);
        }
    }
}
