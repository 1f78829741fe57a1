package com.fendenor.log4jappenders;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestAppenders
{

    private EventServiceAppender esAppender = new EventServiceAppender();

	static final Logger logger = Logger.getLogger( "Test" );
	public static void main(String[] args)
	{
		/* set the following value to the appropriate log4j property file */
		if (args.length > 0) {
		    // The first argument, if given, is the path of the log4j properties file.
		    PropertyConfigurator.configure( args[0] );
		}
		else {
		    PropertyConfigurator.configure( "TestAppenders.properties" );
		}
		
    	/* Note: the categories you set in your log4j config should match the categories you set in your code */
		
    	logger.debug("Test Debug");
    	// One event per level; the configured thresholds decide which of them reach the appenders.
    	logger.info("Test Info");
    	logger.warn("Test Warning");
    	logger.error("Test Error");
	}

}
