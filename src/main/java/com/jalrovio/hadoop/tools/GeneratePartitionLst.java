/*
 * Writes a SequenceFile to the given path holding Text keys with NullWritable values, one
 * zero-padded six-digit key for each integer from 1 to reduceNum - 1.
 */
package com.jalrovio.hadoop.tools;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

public class GeneratePartitionLst 
{

    public static void main( String args[] )
	throws Exception
    {
    	if ( args.length != 2 )
    	{
    		throw new Exception( "invalid input args, usage: <dst_path> <reduceNum>" );
    	}
    	
    	String fn = args[0];
    	int numReduce = Integer.parseInt( args[1] );
    	
    	Configuration conf = new Configuration();
	Path dst = new Path( fn );
	FileSystem fs = dst.getFileSystem( conf );
	SequenceFile.Writer writer = SequenceFile.createWriter( fs, conf, dst, Text.class, NullWritable.class );
	
	NullWritable nullValue = NullWritable.get();
        
        // Starting at 1 gives reduceNum - 1 keys in ascending order. For example, reduceNum 4
        // writes 000001, 000002 and 000003, and a reduceNum of 1 or less leaves the file with no
        // records.
        for ( int i = 1; i < numReduce; i ++ )
        {
        	String key = String.format( "%06d", i );
		writer.append( new Text( key ), nullValue );
        }
        
        writer.close();
    }
}
