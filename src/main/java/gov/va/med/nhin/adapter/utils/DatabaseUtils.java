package gov.va.med.nhin.adapter.utils;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;

/**
 * Quiet closes for use in finally blocks: each does nothing for null, and a failure to close is
 * logged as a warning rather than thrown, so it neither hides the caller's own exception nor
 * skips the closes after it.
 */
public final class DatabaseUtils {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private DatabaseUtils( ) {
	}

	/**
	 * Only SQLException is caught here and below, so a runtime exception from close still
	 * propagates to the caller.
	 */
	public static void closeStatement( final Statement stmt, final Logger logger ) {
		if ( stmt == null ) {
			return;
		}
		try {
			stmt.close( );
		} catch ( final SQLException ex ) {
			logger.warn( "Could not close statement.", ex );
		}
	}

	public static void closeConnection( final Connection conn, final Logger logger ) {
		if ( conn == null ) {
			return;
		}
		try {
			conn.close( );
		} catch ( final SQLException ex ) {
			logger.warn( "Could not close connection.", ex );
		}
	}

	/**
	 * The same pattern for any Closeable, catching only IOException.
	 */
	public static void closeIO( final Closeable io, final Logger logger ) {
		if ( io == null ) {
			return;
		}
		try {
			io.close( );
		} catch ( final IOException ex ) {
			logger.warn( "Could not close stream.", ex );
		}
	}
}
