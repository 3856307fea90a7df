/*
 * Starts and stops an embedded Grizzly HTTP server that serves the Jersey resources scanned from
 * the com.jalrovio.restfulapi package. startServer chooses either the configured port or random
 * ones and records the base URI that worked. The getters read host and port back from that URI,
 * and stopServer clears both the server and the URI so startServer can run again. main binds to
 * the local host address and runs until input arrives on standard input.
 */
package com.jalrovio.restfulapi;

import com.sun.jersey.api.container.grizzly2.GrizzlyServerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.grizzly.http.server.HttpServer;

public class WebService 
{
	private final static Log LOG = LogFactory.getLog( WebService.class );
	
	private URI baseUri = null;
	private String host = null;
	private int port = -1;
	private HttpServer server = null;
	
	public boolean startServer()
	{
		LOG.info( "Starting WebService" );
		
		// A second call keeps the running server instead of binding another one.
		if ( server != null )
		{
			LOG.warn( "WebServer is running, nothing need to do" );
			return true;
		}
		
		// A negative port means any port: up to 100 random tries in [10000, 65536). A fixed port
		// gives a single try, because with min 8080 and max 8081 the random draw always truncates
		// to 8080.
		int minPort = ( port < 0 ) ? 10000 : port;
		int maxPort = ( port < 0 ) ? 65536 : port + 1;	// [min, max)
		int portAttempt = ( port < 0 ) ? 100 : 1;		// number of attempts
		
		for ( int i = 0; i < portAttempt; i ++ )
		{
			int actualPort = ( int )( Math.random() * ( maxPort - minPort ) + minPort );
			baseUri = URI.create( "http://" + host + ":" + actualPort + "/" );
			
			try
			{
				// A bind failure raises IOException, and the loop moves on to the next try. server
				// stays null until one attempt succeeds.
				server = GrizzlyServerFactory.createHttpServer( baseUri, new PackagesResourceConfig( "com.jalrovio.restfulapi" ) );
				break;
			}
			catch ( IOException e )
			{
				LOG.warn( "Attemp #" + i + " on " + baseUri + " failed, message:" + e );
			}
		}
		
		if ( server == null )
		{
			LOG.fatal( "WebService start failed" );
			return false;
		}
		
		LOG.info( "WebService " + baseUri + " started successfully" );
		return true;
	}
	
	public String getHost()
	{
		// baseUri is null before a start or after a stop, so the host is null too.
		if ( baseUri == null )
		{
			return null;
		}
		
		return baseUri.getHost();
	}
	
	public String getUriString()
	{
		return baseUri.toString();
	}
	
	public int getPort()
	{
		if ( baseUri == null )
		{
			// Returns -1 when no server has been started, the same marker the constructors use for
			// "any port".
			return -1;
		}
		
		return baseUri.getPort();
	}
	
	public void stopServer()
	{
		if ( server == null )
		{
			return;
		}
		
		server.stop();
		LOG.info( "WebService " + baseUri + " stopped" );
		server = null;
		baseUri = null;
	}
	
	public WebService( String host, int port )
	{
		this.host = host;
		this.port = port;
	}
	
	public WebService( String host )
	{
		this( host, -1 );
	}
	
	public WebService()
		throws UnknownHostException
	{
		this( InetAddress.getLocalHost().getHostAddress(), -1 );
	}
	
	public static void main( String [] argv )
		throws IOException
	{
		WebService ws = new WebService();
		if ( ! ws.startServer() )
		{
			System.exit( -1 );
		}
		
		// press Enter to stop
		LOG.info( "Waiting for request, press Enter to stop..." );
		System.in.read();
		
		ws.stopServer();
	}
}
