/*
 * Sends a Text key shaped like base#N to reduce partition N modulo the reducer count, and strips
 * the suffix from the key in place. Keys without # use ordinary hash partitioning.
 */
package com.jalrovio.hadoop.mapred.lib;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.lib.HashPartitioner;

public class SuffixIntPartitioner extends HashPartitioner<Text, Text>{

  @Override
  public int getPartition(Text key, Text value, int numReduceTasks) {
    String strKey = key.toString();
    int idx = strKey.lastIndexOf("#");
    if (idx != -1) {
      key.set(strKey.substring(0,idx));
      // Splits at the last #, so "a#b#5" with 3 reducers becomes key "a#b" in partition 2.
      return Integer.parseInt(strKey.substring(idx+1))%numReduceTasks;
    }
    return super.getPartition(key, value, numReduceTasks);
  }

}
