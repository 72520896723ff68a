/*
 * Looks up place names in a local embedded Derby database and returns matches as CrossReferences
 * with coordinates in radians. The connection is one static field, opened on first lookup and
 * shared by all callers. GeoCoding describes the two tables, GeoNames and Pleiades, with identical
 * columns, and CrossReferenceRecordMapper turns rows into references. A private rebuild routine,
 * usable only on development machines, recreates both tables and copies their rows from a MySQL
 * database.
 */
package org.cymetix.manager.resource.parse.geocoder;

import static org.jooq.impl.SQLDataType.BIGINT;
import static org.jooq.impl.SQLDataType.REAL;
import static org.jooq.impl.SQLDataType.VARCHAR;
import static org.cymetix.manager.resource.parse.geocoder.GeoCoderLocalDB.GeoCoding.TABLE_GEONAMES;
import static org.cymetix.manager.resource.parse.geocoder.GeoCoderLocalDB.GeoCoding.TABLE_PLEIADES;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;

import org.jooq.RecordMapper;
import org.jooq.SQLDialect;
import org.jooq.TableField;
import org.jooq.TableRecord;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jooq.impl.TableImpl;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Coordinate;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.kernal.io.InstalledFile;
import org.cymetix.manager.resource.parse.tag.CrossReference;

public class GeoCoderLocalDB {

	private static final Logger log = Logger.getLogger(GeoCoderLocalDB.class.getSimpleName());
	
	/**
	 * Relative install path, resolved through InstalledFile for both the installed check and the
	 * JDBC URL.
	 */
	public static final String PATH = "addons/geocoders/geocoding.db/";
	
	public static boolean isInstalled() {
		return InstalledFile.check(PATH).get();
	}

	/**
	 * Opens the connection lazily on the first call. Only the GeoNames table is searched, and the
	 * match is an exact equality on name.
	 */
	public static Stream<CrossReference> find(String word) {
		if (db == null) initializeDatabaseConnection();
		return DSL.using(db, SQLDialect.DERBY)
				.select()
				.from(GeoCoding.TABLE_GEONAMES)
				.where(GeoCoding.TABLE_GEONAMES.NAME.eq(word))
			.fetch(mapper_GEONAMES).stream();
	}	
	
	@SupportedSourceVersion(SourceVersion.RELEASE_14)
	public static class GeoCoding extends TableImpl<TableRecord> {

		public GeoCoding(String geocoder) {
			super(geocoder);
		}
		
		public static final GeoCoding TABLE_GEONAMES = new GeoCoding("GeoNames");
		public static final GeoCoding TABLE_PLEIADES = new GeoCoding("Pleiades");
		/**
		 * Instance fields created after the super constructor, bound to this table instance.
		 */
		public final TableField<TableRecord, Long> ID = createField("id", BIGINT, this);
		public final TableField<TableRecord, Long> SOURCEID = createField("sourceid", BIGINT, this);
		public final TableField<TableRecord, String> NAME = createField("name", VARCHAR, this);
		public final TableField<TableRecord, String> ALTNAMES = createField("altnames", VARCHAR, this);
		public final TableField<TableRecord, Float> LATITUDE = createField("latitude", REAL, this);
		public final TableField<TableRecord, Float> LONGITUDE = createField("longitude", REAL, this);
		
	}
	/**
	 * Each mapper reads its columns from the table it was built with; find uses the GeoNames one.
	 */
	private static final transient CrossReferenceRecordMapper mapper_GEONAMES = new CrossReferenceRecordMapper(GeoCoding.TABLE_GEONAMES);
	private static final transient CrossReferenceRecordMapper mapper_PLEIADES = new CrossReferenceRecordMapper(GeoCoding.TABLE_PLEIADES);
	 
	@SupportedSourceVersion(SourceVersion.RELEASE_14)
	public static class CrossReferenceRecordMapper implements RecordMapper<org.jooq.Record, CrossReference> {
		private GeoCoding geocoder;
		public CrossReferenceRecordMapper(GeoCoding geocoder) {
			this.geocoder = geocoder;
		}
		/**
		 * Looked up once when the mapper is created and attached to every reference it produces.
		 */
		Citation citation = Citation.lookup("GeoNames");
		@Override
		public CrossReference map(org.jooq.Record r) {
			// Stored values are degrees and are converted to radians, so a latitude of 45.0
			// becomes about 0.785.
			return new CrossReference(r.getValue(geocoder.NAME), new Coordinate(Math.toRadians(r.getValue(geocoder.LATITUDE)), Math.toRadians(r.getValue(geocoder.LONGITUDE))), citation);
		}
	}
		
	
	private static transient Connection db = null;
	/**
	 * Synchronized, with the null check inside, so concurrent first lookups open only one
	 * connection. A failure is logged and leaves db null.
	 */
	public synchronized static void initializeDatabaseConnection() {
		log.info(() -> "Set up for local geocoder database connection.");
		if (db == null) {
			log.info(() -> "Establishing local database connection.");
			try {
			// No create option in the URL, so this opens an existing database and does not create
			// one.
			db = DriverManager.getConnection("jdbc:derby:" + new InstalledFile(PATH).toFile().getAbsolutePath());
			} catch (SQLException | IOException e) {
				e.printStackTrace();
				log.log(Level.SEVERE, null, e);
			}
		}
		log.info(() -> "Established local geocoder database connection.");
	}
	private static void initializeDatabaseFromScratch() {
		// Returns early after a successful run, so the rebuild happens at most once per process.
		if (hasInitializeDatabaseFromScratch) return;
		
		if (!IOUtilities.isDevelopment()) {
			log.warning("The geocoding databases can not be updated from this machine.");
			return;
		}

		log.warning("INITIALIZING GEONAMES DATABASE FROM SCRATCH");
		if (db == null) {
			try {
				// Here the create option makes Derby create the database directory if it is
				// absent.
				db = DriverManager.getConnection("jdbc:derby:" + new InstalledFile(PATH).toFile().getAbsolutePath() + ";create=true");
			} catch (SQLException | IOException e) {
				e.printStackTrace();
				log.log(Level.SEVERE, null, e);
			}
		}
		
		// Only GeoNames is dropped; a DataAccessException is read as there being no old table.
		try {
			DSL.using(db, SQLDialect.DERBY).dropTable(TABLE_GEONAMES).execute();
			log.info("Dropped old table structure.");
		} catch (DataAccessException e) {
			log.info("No existing table structure to clear.");
		}
			
		try {
			DSL.using(db, SQLDialect.DERBY).createTable(TABLE_GEONAMES)
					.column(TABLE_GEONAMES.ID, BIGINT)
					.column(TABLE_GEONAMES.SOURCEID, BIGINT)
					.column(TABLE_GEONAMES.NAME, VARCHAR)
					.column(TABLE_GEONAMES.ALTNAMES, VARCHAR)
					.column(TABLE_GEONAMES.LATITUDE, REAL)
					.column(TABLE_GEONAMES.LONGITUDE, REAL)
				.execute();

			DSL.using(db, SQLDialect.DERBY).createTable(TABLE_PLEIADES)
					.column(TABLE_PLEIADES.ID, BIGINT)
					.column(TABLE_PLEIADES.SOURCEID, BIGINT)
					.column(TABLE_PLEIADES.NAME, VARCHAR)
					.column(TABLE_PLEIADES.ALTNAMES, VARCHAR)
					.column(TABLE_PLEIADES.LATITUDE, REAL)
					.column(TABLE_PLEIADES.LONGITUDE, REAL)
				.execute();
			log.info("Rebuilt new table structure.");
			
			// The name indexes back the equality lookup in find.
			DSL.using(db, SQLDialect.DERBY).createIndex("nameindex_GeoNames").on(TABLE_GEONAMES, TABLE_GEONAMES.NAME).execute();
			DSL.using(db, SQLDialect.DERBY).createIndex("nameindex_Pleiades").on(TABLE_PLEIADES, TABLE_PLEIADES.NAME).execute();
			log.info("Created indicies.");
			
			
			try {
				// Source connection for the copy; rows are read from tables with the same names
				// and columns.
				Connection mysqlDb = DriverManager.getConnection("jdbc:mysql://localhost:3306/geocoding"
					, "server"
					, "PASSWORD_PLACEHOLDER");
			
				// load GeoNames data
				DSL.using(mysqlDb, SQLDialect.MYSQL).select().from(TABLE_GEONAMES).stream()
					.forEach(record -> {
						DSL.using(db, SQLDialect.DERBY).insertInto(TABLE_GEONAMES, TABLE_GEONAMES.ID, TABLE_GEONAMES.SOURCEID, TABLE_GEONAMES.NAME, TABLE_GEONAMES.ALTNAMES, TABLE_GEONAMES.LATITUDE, TABLE_GEONAMES.LONGITUDE)
							.values(
									record.get(TABLE_GEONAMES.ID),
									record.get(TABLE_GEONAMES.SOURCEID),
									record.get(TABLE_GEONAMES.NAME),
									record.get(TABLE_GEONAMES.ALTNAMES),
									record.get(TABLE_GEONAMES.LATITUDE),
									record.get(TABLE_GEONAMES.LONGITUDE)
									)
								.execute();
					});
				
				// load Pleiades data			
				DSL.using(mysqlDb, SQLDialect.MYSQL).select().from(TABLE_PLEIADES).stream()
					.forEach(record -> {
						DSL.using(db, SQLDialect.DERBY).insertInto(TABLE_PLEIADES, TABLE_PLEIADES.ID, TABLE_PLEIADES.SOURCEID, TABLE_PLEIADES.NAME, TABLE_PLEIADES.ALTNAMES, TABLE_PLEIADES.LATITUDE, TABLE_PLEIADES.LONGITUDE)
								.values(
										record.get(TABLE_PLEIADES.ID),
										record.get(TABLE_PLEIADES.SOURCEID),
										record.get(TABLE_PLEIADES.NAME),
										record.get(TABLE_PLEIADES.ALTNAMES),
										record.get(TABLE_PLEIADES.LATITUDE),
										record.get(TABLE_PLEIADES.LONGITUDE)
										)
								.execute();
					});
			} catch (SQLException e) {
				e.printStackTrace();
				log.log(Level.SEVERE, null, e);
			}
			
			
			hasInitializeDatabaseFromScratch = true;
			
		} catch (Exception e) {
			e.printStackTrace();
			log.log(Level.SEVERE, null, e);
			db = null;
		}
		 
		log.info("Initialization complete.");
		
	}
	
	/**
	 * Set only after the table structure is built; checked first by the rebuild routine.
	 */
	private static boolean hasInitializeDatabaseFromScratch = false;
}
