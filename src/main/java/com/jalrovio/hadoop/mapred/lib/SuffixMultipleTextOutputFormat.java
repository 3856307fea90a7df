/*
 * Chooses each record's output file from the key's last #-suffix. Key "k#3" under name
 * "part-00000" goes to "part-00000-3", and the key becomes "k". Keys without # keep the name.
 */
package com.jalrovio.hadoop.mapred.lib;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.lib.MultipleTextOutputFormat;

public class SuffixMultipleTextOutputFormat extends MultipleTextOutputFormat<Text, Text>{

  protected String generateFileNameForKeyValue(Text key, Text value, String name) {
    String outputName = name;
    String strKey = key.toString();
    int idx = strKey.lastIndexOf("#");
    if (idx != -1) {
      key.set(strKey.substring(0,idx));
      outputName = outputName+'-'+strKey.substring(idx+1);
    }
    return outputName;
  }
}
