/*
 * Exercises BulkExportLib against an in-memory H2 database that two classpath scripts create and
 * fill, so every test starts from the same three sample documents. Exports are checked in three
 * forms: a zip named after today's date under a temporary root, a zip written to a caller's
 * stream, and loose files. Each result is turned into a sorted map from entry path to text, which
 * expected() builds the same way. All expected paths start with today's date folder.
 */
package gov.va.med.nhin.adapter.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BulkExportLibTest {

	/**
	 * Each sub-path is the creator folder, then the document id, type and audit date joined by
	 * underscores. CONTENT holds the text each one should contain.
	 */
	private static final String VA = "DEPARTMENT OF VETERANS AFFAIRS/1_C32_20261101.xml";
	private static final String PARTNER = "Partner - Clinic/2_CCDAPN_20261101.xml";
	private static final String NO_FACILITY = "oid_4.5.6/3_C62PDF_20261102.xml";
	private static final Map<String, String> CONTENT = Map.of( VA, "va summary", PARTNER, "partner note", NO_FACILITY, "unlisted pdf" );

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder( );

	private final JdbcDataSource dataSource = new JdbcDataSource( );

	@Before
	public void setUp( ) {
		// INIT runs both scripts whenever a connection opens. The doubled backslash escapes the
		// semicolon, so H2 reads it as the break between two INIT commands rather than between URL
		// settings.
		dataSource.setURL( "jdbc:h2:mem:audits;INIT=RUNSCRIPT FROM 'classpath:audit-schema.sql'\\;RUNSCRIPT FROM 'classpath:sample-audits.sql'" );
	}

	@Test
	public void exportsDatedZipToFolder( ) throws Exception {
		final File root = folder.newFolder( );
		// An empty creator string adds no creator filter, so all three documents land in one zip.
		new BulkExportLib( dataSource ).exportRetrievedDocs( "2026-11-01", "2026-11-03", "", root.getPath( ) );
		assertEquals( expected( VA, PARTNER, NO_FACILITY ), unzip( new FileInputStream( new File( root, today( ) + ".zip" ) ) ) );
	}

	@Test
	public void exportsFinishedZipToCallerStreamEvenWithoutDoZip( ) throws Exception {
		// A stream export yields the same finished zip whether doZip is true or false. The check
		// below shows it also writes nothing into the root folder.
		for ( final boolean doZip : new boolean[] { true, false } ) {
			final File root = folder.newFolder( );
			assertEquals( expected( VA, PARTNER, NO_FACILITY ), exportToStream( new BulkExportLib( dataSource, doZip ), root, null ) );
			assertEquals( 0, root.list( ).length );
		}
	}

	@Test
	public void reportsZipThatCannotBeFinished( ) throws Exception {
		final ByteArrayOutputStream whole = new ByteArrayOutputStream( );
		// This first run only measures the complete zip, so the failing stream can be cut off at a
		// known byte count.
		new BulkExportLib( dataSource ).exportRetrievedDocs( new Date( 0 ), new Date( ), null, folder.getRoot( ), whole );
		// The last 22 bytes, the end of the central directory, do not fit.
		final ByteArrayOutputStream kept = new ByteArrayOutputStream( );
		final OutputStream full = new OutputStream( ) {
			@Override
			public void write( final int b ) throws IOException {
				// Every byte is accepted until exactly 22 remain, so the failure comes while the
				// zip is being finished. The test expects that IOException to reach the caller
				// with its message intact.
				if ( kept.size( ) == whole.size( ) - 22 ) {
					throw new IOException( "disk full" );
				}
				kept.write( b );
			}
		};
		try {
			new BulkExportLib( dataSource ).exportRetrievedDocs( new Date( 0 ), new Date( ), null, folder.getRoot( ), full );
			fail( "expected an IOException" );
		} catch ( final IOException ex ) {
			assertEquals( "disk full", ex.getMessage( ) );
		}
	}

	@Test
	public void exportsLooseFilesAndKeepsExistingOnes( ) throws Exception {
		final File root = folder.newFolder( );
		// With doZip false, each document is written as its own file under today's folder.
		final BulkExportLib lib = new BulkExportLib( dataSource, false );
		lib.exportRetrievedDocs( "2026-11-01", "2026-11-03", null, root.getPath( ) );
		assertEquals( expected( VA, PARTNER, NO_FACILITY ), readTree( root ) );

		// After one file is edited by hand, a second export over the same range must leave the
		// edit in place and add no extra files, so the count stays at 3.
		final Path edited = root.toPath( ).resolve( today( ) + "/" + PARTNER );
		Files.writeString( edited, "edited" );
		lib.exportRetrievedDocs( "2026-11-01", "2026-11-03", null, root.getPath( ) );
		assertEquals( "edited", Files.readString( edited ) );
		assertEquals( 3, readTree( root ).size( ) );
	}

	@Test
	public void narrowsExportToOneCreator( ) throws Exception {
		final BulkExportLib lib = new BulkExportLib( dataSource );
		// The creator id "1.2.3" selects only the partner document, and the VA prefix selects only
		// the VA one. The oid_4.5.6 document matches neither filter.
		assertEquals( expected( PARTNER ), exportToStream( lib, folder.getRoot( ), "1.2.3" ) );
		assertEquals( expected( VA ), exportToStream( lib, folder.getRoot( ), BulkExportLib.VA_ORG_NUMBER_PREFIX ) );
	}

	@Test
	public void takesSettingsFromPropertiesWithTimeOfDay( ) throws Exception {
		final File root = folder.newFolder( );
		// Times of day narrow the window from 09:30 on the first day to 08:30 on the second. Of
		// the three documents, only the partner entry is exported.
		final Properties props = settings( "2026-11-01T09:30", "2026-11-02T08:30", root );
		new BulkExportLib( dataSource ).exportRetrievedDocs( props );
		assertEquals( expected( PARTNER ), unzip( new FileInputStream( new File( root, today( ) + ".zip" ) ) ) );
	}

	@Test
	public void rejectsMissingOrMalformedDates( ) throws Exception {
		final File root = folder.newFolder( );
		// With the start property left out, the export must fail before doing anything else. The
		// empty root checked below shows that nothing was written.
		assertParseError( settings( null, "2026-11-03", root ), "Start and end audit dates must both be specified." );
		assertParseError( settings( "2026/11/01", "2026-11-03", root ),
			"Start date and end date must be of the format 'yyyy-MM-dd' or 'yyyy-MM-dd'T'HH:mm'." );
		assertEquals( 0, root.list( ).length );
	}

	@Test
	public void mapsClassAndFormatCodesToDocumentTypes( ) {
		// The type name comes from the pair of class code and format code. A blank class code
		// gives UNK-DOC-TYPE, and a null format code returns the class code unchanged.
		assertEquals( "C32", BulkExportLib.mapToDocumentTypeName( "34133-9", "urn:ihe:pcc:xphr:2007" ) );
		assertEquals( "CCDACCD", BulkExportLib.mapToDocumentTypeName( "34133-9", "urn:hl7-org:sdwg:ccda-structuredBody:1.1" ) );
		assertEquals( "CCDAPN", BulkExportLib.mapToDocumentTypeName( "11506-3", "urn:hl7-org:sdwg:ccda-structuredBody:1.1" ) );
		assertEquals( "C62PDF", BulkExportLib.mapToDocumentTypeName( "11506-3", "urn:ihe:iti:xds-sd:pdf:2008" ) );
		assertEquals( "C62TXT", BulkExportLib.mapToDocumentTypeName( "18842-5", "urn:ihe:iti:xds-sd:text:2008" ) );
		assertEquals( "UNK-DOC-TYPE", BulkExportLib.mapToDocumentTypeName( " ", "urn:ihe:pcc:xphr:2007" ) );
		assertEquals( "34133-9", BulkExportLib.mapToDocumentTypeName( "34133-9", null ) );
	}

	@Test
	public void namesCreatorFolderSafely( ) throws Exception {
		final BulkExportLib lib = new BulkExportLib( dataSource );
		final Date audit = BulkExportLib.parseRangeDateStr( "2026-11-01" );
		// The apostrophe, the accented letter and the slash in the creator name each become '-',
		// as does the colon in the type. Spaces, periods and underscores are kept, and a
		// "urn:oid:" creator becomes "oid_" plus the number.
		assertEquals( today( ) + "/St. Mary-s Cl-nica-East_1/7_a-b_20261101.xml",
			lib.buildFileSubPath( audit, "St. Mary's Clínica/East_1", "7", "a:b" ) );
		assertEquals( today( ) + "/oid_1.2.3/7_C32_20261101.xml", lib.buildFileSubPath( audit, "urn:oid:1.2.3", "7", "C32" ) );
	}

	/**
	 * Dates are parsed with the library's own parser, so these tests cover the same path that
	 * string arguments take.
	 */
	private Map<String, String> exportToStream( final BulkExportLib lib, final File root, final String creator ) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream( );
		lib.exportRetrievedDocs( BulkExportLib.parseRangeDateStr( "2026-11-01" ), BulkExportLib.parseRangeDateStr( "2026-11-03" ), creator, root,
			out );
		return unzip( new ByteArrayInputStream( out.toByteArray( ) ) );
	}

	private void assertParseError( final Properties props, final String message ) throws Exception {
		try {
			new BulkExportLib( dataSource ).exportRetrievedDocs( props );
			fail( "expected a ParseException" );
		} catch ( final ParseException ex ) {
			assertEquals( message, ex.getMessage( ) );
		}
	}

	/**
	 * A null start leaves the property unset, which is different from setting it to an empty
	 * value. The empty creator id exports all creators.
	 */
	private static Properties settings( final String start, final String end, final File root ) {
		final Properties props = new Properties( );
		if ( start != null ) {
			props.setProperty( BulkExportLib.PROP_START_AUDIT_DATETIME, start );
		}
		props.setProperty( BulkExportLib.PROP_END_AUDIT_DATETIME, end );
		props.setProperty( BulkExportLib.PROP_EXPORT_ROOT_DIR, root.getPath( ) );
		props.setProperty( BulkExportLib.PROP_CREATOR_ORG_ID, "" );
		return props;
	}

	private static String today( ) {
		// Using the library's own pattern keeps this folder name the same as the one the export
		// creates.
		return new SimpleDateFormat( BulkExportLib.YEAR_MONTH_DAY ).format( new Date( ) );
	}

	private static Map<String, String> expected( final String... subPaths ) {
		final Map<String, String> entries = new TreeMap<>( );
		for ( final String subPath : subPaths ) {
			entries.put( today( ) + "/" + subPath, CONTENT.get( subPath ) );
		}
		return entries;
	}

	private static Map<String, String> unzip( final InputStream input ) throws Exception {
		final Map<String, String> entries = new TreeMap<>( );
		try ( ZipInputStream zip = new ZipInputStream( input ) ) {
			for ( ZipEntry entry = zip.getNextEntry( ); entry != null; entry = zip.getNextEntry( ) ) {
				// Each entry's bytes are read as UTF-8, and entries are keyed by name so they can
				// be compared without regard to order.
				entries.put( entry.getName( ), new String( zip.readAllBytes( ), StandardCharsets.UTF_8 ) );
			}
		}
		return entries;
	}

	private static Map<String, String> readTree( final File root ) throws Exception {
		final Map<String, String> files = new TreeMap<>( );
		try ( Stream<Path> paths = Files.walk( root.toPath( ) ) ) {
			for ( final Path path : (Iterable<Path>) paths.filter( Files::isRegularFile )::iterator ) {
				// Paths are made relative to the root and use '/' separators, so they match zip
				// entry names on any platform.
				files.put( root.toPath( ).relativize( path ).toString( ).replace( File.separatorChar, '/' ), Files.readString( path ) );
			}
		}
		return files;
	}
}
