package gov.va.med.nhin.adapter.audit;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Example caller: exports from the H2 database at a JDBC URL, with the settings of a properties file.
 * Arguments: the JDBC URL, the path of the properties file.
 */
public class BulkExportExample {

	public static void main( final String[] args ) throws Exception {
		final Properties properties = new Properties( );
		// The properties are loaded and the file closed before any database work starts. Both
		// arguments are required.
		try ( InputStream input = new FileInputStream( args[ 1 ] ) ) {
			properties.load( input );
		}
		final JdbcDataSource dataSource = new JdbcDataSource( );
		dataSource.setURL( args[ 0 ] );
		new BulkExportLib( dataSource ).exportRetrievedDocs( properties );
	}
}
