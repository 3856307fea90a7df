/*
 * Moves files on a Hadoop filesystem in bulk, using a list of tab-separated source and destination
 * paths, and spreads the work over a fixed thread pool. main reads the list once and submits
 * threadNum tasks that share it. Each task opens its own FileSystem, walks its own stripe of
 * entries and renames each file. The force flag turns a missing source or an existing destination
 * from an error into a warning, deleting that destination first. The process exits with 0 only
 * when every task reports success.
 */
package com.jalrovio.hadoop.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class BatchMv implements Callable
{

	/**
	 * Each task gets a separate FileSystem from newInstance rather than the cached shared one, so
	 * the close at the end of call leaves the other tasks' instances open.
	 */
	public BatchMv( List<String> fileList, int threadNum, int threadId, boolean forceMv )
		throws IOException
	{
		Configuration config = new Configuration();
		_fs = FileSystem.newInstance( config );
		_fileList = fileList;
		_threadNum = threadNum;
		_threadId = threadId;
		_forceMv = forceMv;
	}

	/**
	 * Order matters here: an existing destination is removed before the parent is created and the
	 * rename runs, so in force mode it is replaced instead of making the rename fail.
	 */
	private void doMove( String src, String dst )
		throws Exception
	{
		if ( src == null || src.isEmpty() || dst == null || dst.isEmpty() )
		{
			return;
		}
		
		Path srcFile = new Path( src );
		Path dstFile = new Path( dst );
		Path dstPath = dstFile.getParent();
		
		if ( ! _fs.exists( srcFile ) )
		{
			if ( ! _forceMv )
			{
				throw new IOException( "Source file " + src + " does not exists" );
			}
			else
			{
				System.err.println( "[WARN] Source file " + src + " does not exitsts, skip moving" );
				return;
			}
		}
		
		if ( _fs.exists( dstFile ) )
		{
			if ( ! _forceMv )
			{
				throw new IOException( "Destinate file " + dst + " already exists" );
			}
			else
			{
				// The delete is recursive, so a destination directory goes with all its contents.
				_fs.delete( dstFile, true );
				System.err.println( "[WARN] Destinate file " + dst + " already exists, remove it" );
			}
		}
		
		// The rename needs the parent directory to exist, and mkdirs also creates any missing
		// ancestors.
		if ( ! _fs.exists( dstPath ) )
		{
			if ( ! _fs.mkdirs( dstPath ) )
			{
				throw new IOException( "Failed to create parent path for " + dst );
			}
		}
		
		if ( ! _fs.rename( srcFile, dstFile ) )
		{
			throw new IOException( "Failed to mv " + src + " to " + dst );
		}
		
		System.err.println( "MOVE " + src + " TO " + dst + " SUCCESS, thread #" + _threadId );
	}
	
	@Override
	public Object call()
	{
		int fileNum = _fileList.size();
		boolean succ = true;
		
		try
		{
			// Tasks take stripes of the list, with task k handling entries k, k+threadNum and so
			// on. With 3 threads and 7 entries, task 1 handles entries 1 and 4, so the tasks cover
			// the list without overlap.
			for ( int i = _threadId; i < fileNum; i += _threadNum )
			{
				String [] token = _fileList.get( i ).split( "\t" );
				// Any columns after the second are ignored.
				if ( token.length < 2 )
				{
					throw new Exception( "Bad file list format: [" + _fileList.get( i ) + "]" );
				}
				else
				{
					doMove( token[0], token[1] );
				}
			}
		}
		catch ( Exception e )
		{
			// The first failing entry ends the rest of this task's stripe, while the other tasks
			// carry on.
			e.printStackTrace();
			succ = false;
		}
		finally
		{
			try
			{
				_fs.close();
			}
			catch ( IOException e ) { }
		}
		
		return new Boolean( succ );
	}

	private static void printUsage()
	{
		System.out.println( "usage: BatchMv <fileList> <threadNum> <isForce>" );
	}
	
	/**
	 * Returns null rather than an empty list when the file can't be read. Each line is trimmed,
	 * which also strips leading or trailing tabs, and blank lines are dropped.
	 */
	private static List<String> parseFileList( String filename )
	{
		List<String> ret = new ArrayList<String>();
		BufferedReader br = null;
		
		try
		{
			br = new BufferedReader( new FileReader( new File( filename ) ) );
			String buffer = null;
			while ( ( buffer = br.readLine() ) != null )
			{
				buffer = buffer.trim();
				if ( ! buffer.equals( "" ) )
				{
					ret.add( buffer );
				}
			}
		}
		catch ( Exception e )
		{
			ret = null;
		}
		
		try
		{
			if ( br != null ) br.close();
		}
		catch ( Exception e ) { }
		
		return ret;
	}

	public static void main( String [] argv )
		throws IOException,
			   InterruptedException,
			   ExecutionException
	{
		if ( argv.length != 3 )
		{
			printUsage();
			System.exit( -1 );
		}
		
		String fileList = argv[0];
		// parseInt throws on a non-numeric thread count, and parseBoolean gives false for any text
		// other than a case-insensitive "true".
		int threadNum = Integer.parseInt( argv[1] );
		boolean forceMv = Boolean.parseBoolean( argv[2] );
		
		List<String> list = parseFileList( fileList );
		if ( list == null )
		{
			System.err.println( "Load file list " + fileList + " failed" );
			System.exit( -1 );
		}
		
		if ( threadNum <= 0 )
		{
			System.err.println( "Thread num " + threadNum + " must be a positive integer" );
			System.exit( -1 );
		}
		
		ExecutorService threadPool = Executors.newFixedThreadPool( threadNum );
		List<Future> futures = new ArrayList<Future>();
		
		for ( int i = 0; i < threadNum; i ++ )
		{
			futures.add( threadPool.submit( new BatchMv( list, threadNum, i, forceMv ) ) );
		}
		
		boolean finalSuccess = true;
		// get blocks until each task finishes, so the exit status waits for every task.
		for ( int i = 0; i < threadNum; i ++ )
		{
			if ( ! ( Boolean )futures.get( i ).get() )
			{
				finalSuccess = false;
			}
		}
		
		threadPool.shutdown();
		
		if ( ! finalSuccess )
		{
			System.err.println( "Finally, BatchMv FAILED" );
			System.exit( -1 );
		}
		else
		{
			System.err.println( "Finally, BatchMv SUCCESS" );
			System.exit( 0 );
		}
	}

	private FileSystem _fs = null;
	private List<String> _fileList = null;
	private int _threadNum = 0;
	private int _threadId = 0;
	private boolean _forceMv = false;
	
}
