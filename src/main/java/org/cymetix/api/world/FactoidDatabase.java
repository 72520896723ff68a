/*
 * Keeps factoids in two tiers: a Derby table shared by every instance through one static Hikari
 * pool and queried with jOOQ (the baseline), and per-instance in-memory maps of a world's own
 * factoids, voids and links. initializeDatabaseConnection must run before any baseline query,
 * because dbSource starts null. Reads merge the tiers: getByObject maps baseline rows through
 * FactoidRecordMapper, matches them against this world's voids, adds the world's own factoids and
 * sorts the result by date. Baseline writes are refused or skipped unless the world is
 * reconstructable. The maps are transient, so after deserialization they are null, and each method
 * recreates them when it needs them.
 */
package org.cymetix.api.world;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.sql.DataSource;

import org.jooq.Condition;
import org.jooq.RecordMapper;
import org.jooq.SQLDialect;
import org.jooq.TableField;
import org.jooq.TableRecord;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;
import org.cymetix.api.data.Note;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.util.RetrievalKey;

/**
 * Only world and count are serialized; the maps and mapper are transient and the connection fields
 * are static.
 */
public class FactoidDatabase implements Serializable {
    
    private static final Logger log = Logger.getLogger(FactoidDatabase.class.getSimpleName());
    
    /**
     * Stores the world only; no connection is opened until initializeDatabaseConnection is called.
     */
    public FactoidDatabase (World w) {		
        world = w;
    }
    
    /**
     * Supplies the name for log messages and the reconstructability check in
     * initializeDatabaseConnection and clearBaseline; clone(World) can rebind it.
     */
    private World world = null;
    
    private static final String dbclasspath = "classpath:";

    public World getWorld () {
        return world;
    }
    
    // The connection is static so that every world shares the same factoid database.
    private static transient String dbpath = null;
    /**
     * Null until initializeDatabaseConnection succeeds, and set back to null if
     * initializeDatabaseFromScratch fails; every baseline query goes through it.
     */
    private static transient DataSource dbSource = null;
    
    @SupportedSourceVersion(SourceVersion.RELEASE_25)
    public static class FactoidTable extends TableImpl<TableRecord> {
        public FactoidTable () {
            super("Factoid");
        }
        
        public static final FactoidTable TABLE = new FactoidTable();
        /**
         * Holds Name.getReferenceSpelling(), which every baseline query matches on.
         */
        public final TableField<TableRecord,String> NAME = createField("name",SQLDataType.VARCHAR,this);
        public final TableField<TableRecord,String> DATE = createField("date",SQLDataType.VARCHAR,this); // May be a CalendarDate.
        public final TableField<TableRecord,String> CITE = createField("cite",SQLDataType.VARCHAR,this); // May be a Citation.
        public final TableField<TableRecord, byte[]> CONTENT = createField("content",SQLDataType.BLOB,this); // May be gzipped supplied content, unless short enough to not merit it.
        public final TableField<TableRecord,String> NOTES = createField("notes",SQLDataType.VARCHAR,this); // May be null.
        /**
         * addBaseline(Void) sets this to true instead of deleting the row.
         */
        public final TableField<TableRecord,Boolean> ISVOIDED = createField("isVoided",SQLDataType.BOOLEAN,this);
        /**
         * Holds the factoid's content checksum; with name and date it identifies a baseline row.
         */
        public final TableField<TableRecord,Long> KEY = createField("retrievalkey",SQLDataType.BIGINT,this);
        /**
         * addBaseline always writes "auto" here.
         */
        public final TableField<TableRecord,String> USER = createField("userid",SQLDataType.VARCHAR,this);
    }
    
    /**
     * Recreated in readObject because field initializers do not run for transient fields during
     * deserialization.
     */
    private transient FactoidRecordMapper mapper = new FactoidRecordMapper();
    
    /**
     * defaultReadObject restores world and count; the maps stay null and are rebuilt lazily by the
     * methods that use them.
     */
    private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mapper = new FactoidRecordMapper();
    }
    
    @SupportedSourceVersion(SourceVersion.RELEASE_25)
    public static class FactoidRecordMapper implements RecordMapper<org.jooq.Record,Factoid> {

        @Override
        public Factoid map(org.jooq.Record r) {
            Factoid f;
            f = new Factoid(
                new Name(r.getValue(FactoidTable.TABLE.NAME)),
                (r.getValue(FactoidTable.TABLE.DATE)==null ? null : CalendarDate.fromString2(r.getValue(FactoidTable.TABLE.DATE))),
                unpack(r.getValue(FactoidTable.TABLE.CONTENT)),
                (r.getValue(FactoidTable.TABLE.CITE)==null ? null : Citation.lookup(r.getValue(FactoidTable.TABLE.CITE))),
                World.BASELINE_SOURCE);
            try {
                if (r.getValue(FactoidTable.TABLE.NOTES)!=null)
                    f.notes = List.of(new Note(r.getValue(FactoidTable.TABLE.NOTES)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The retrievalkey column becomes the checksum, so voids and retrieval keys can match
            // the factoid.
            f.checksum = r.getValue(FactoidTable.TABLE.KEY);
            Boolean b = r.getValue(FactoidTable.TABLE.ISVOIDED);
            // A row with a null flag counts as not voided.
            f.isVoided = (b==null ? false : b);
            return f;
        }
        
        /**
         * Writes a marker byte, then the content as bytes in the platform charset. Content over
         * 1000 chars is gzipped behind 'P'; otherwise it is stored raw behind 'U'. For example, a
         * 1000-char ASCII string yields 'U' plus 1000 bytes (1001 in all), while 1001 chars yield
         * 'P' plus a gzip stream. An IOException is rethrown as IllegalArgumentException.
         */
        public static byte[] pack (String content) throws IllegalArgumentException {
            try(
                ByteArrayOutputStream bos = new ByteArrayOutputStream(content.length());){
                if (content.length()>1000) {
                    bos.write((byte) 'P'); // Indicates gZIP packed.
                    // Closing the gzip stream at the end of this block writes the gzip trailer
                    // into bos before toByteArray reads it; closing a ByteArrayOutputStream has no
                    // effect, so bos still works.
                    try (GZIPOutputStream gzip = new GZIPOutputStream(bos);){
                        gzip.write(content.getBytes());
                    }
                } else {
                    bos.write((byte) 'U'); // Indicates unpacked.
                    bos.write(content.getBytes());
                }
                return bos.toByteArray();
                
            } catch (IOException ioe) {
                throw new IllegalArgumentException(ioe);
            }
        }
        
        /**
         * Needs at least the marker byte. It reads from offset 1, gunzips only when the marker is
         * 'P', and treats any other marker as raw bytes. Decoding uses the platform charset, as
         * pack does.
         */
        public String unpack (byte[] packed) {
            try(
                ByteArrayInputStream bis = new ByteArrayInputStream(packed,1,packed.length-1);) { // Avoid the lead-in value.
                String content;
                if (packed[0]==((byte) 'P')) {
                    GZIPInputStream gzip = new GZIPInputStream(bis);
                    content = new String(gzip.readAllBytes());
                    gzip.close();
                } else {
                    content = new String(bis.readAllBytes());
                }
                bis.close();
                return content;
            } catch (IOException ioe) {
                throw new IllegalArgumentException(ioe);
            }
        }
        
    }
    
    /**
     * The first instance to call this builds the static pool, and later calls from any world reuse
     * it. If building the pool throws, the error is logged and dbSource stays null.
     */
    public synchronized void initializeDatabaseConnection () {
        log.info(() -> "World ["+world.name()+"] set up for factoid database connection.");
        if (dbSource==null) {
            log.info(() -> "World ["+world.name()+"] establishing factoid database connection.");
            try {
                HikariConfig config = new HikariConfig();
                
                // Only a reconstructable world may create the database; the others use the one
                // that a reconstruction made.
                config.setJdbcUrl("jdbc:derby:" + World.BASELINE_DATABASE_SOURCE + (world.isReconstructable() ? ";create=true" : ""));
                // At most 10 pooled connections, shared by all worlds.
                config.setMaximumPoolSize(10);
                
                dbSource = new HikariDataSource(config);
            } catch (Exception e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                e.printStackTrace();
            }
        } 
        log.info(() -> "World ["+world.name()+"] established factoid database connection.");
    }
    
    /**
     * Drops the table if it exists, then recreates it with three indexes. The static flag makes
     * this run at most once per JVM after a success; on failure dbSource is nulled and the flag
     * stays false.
     */
    private static void initializeDatabaseFromScratch () {
        if (hasInitializeDatabaseFromScratch)
            return;
        log.warning("INITIALIZING FACTOID DATABASE FROM SCRATCH");
        try {
            try {
                DSL.using(dbSource, SQLDialect.DERBY).dropTable(FactoidTable.TABLE).execute();
                log.info("Dropped old table structure.");
            } catch (org.jooq.exception.DataAccessException e) {
                // A database that was just created has no table yet.
                log.info("There was no old table structure to drop.");
            }
            
            // Column types mirror the FactoidTable field definitions, so the mapper reads back
            // what is written here.
            DSL.using(dbSource, SQLDialect.DERBY)
                .createTable(FactoidTable.TABLE)
                .column(FactoidTable.TABLE.NAME,SQLDataType.VARCHAR)
                .column(FactoidTable.TABLE.DATE,SQLDataType.VARCHAR)
                .column(FactoidTable.TABLE.CITE,SQLDataType.VARCHAR)
                .column(FactoidTable.TABLE.NOTES,SQLDataType.VARCHAR)
                .column(FactoidTable.TABLE.CONTENT,SQLDataType.BLOB)
                .column(FactoidTable.TABLE.ISVOIDED,SQLDataType.BOOLEAN)
                .column(FactoidTable.TABLE.KEY,SQLDataType.BIGINT)
                .column(FactoidTable.TABLE.USER,SQLDataType.VARCHAR)
                .execute();
            log.info("Rebuilt new table structure.");
        
            DSL.using(dbSource, SQLDialect.DERBY).createIndex("nameindex").on(FactoidTable.TABLE,FactoidTable.TABLE.NAME).execute();
            DSL.using(dbSource, SQLDialect.DERBY).createIndex("dateindex").on(FactoidTable.TABLE,FactoidTable.TABLE.DATE).execute();
            // Covers the name, date and retrievalkey lookups used by getByRetrievalKey and
            // getByObjectByContentChecksum.
            DSL.using(dbSource, SQLDialect.DERBY).createIndex("keyindex").on(FactoidTable.TABLE,FactoidTable.TABLE.NAME,FactoidTable.TABLE.DATE,FactoidTable.TABLE.KEY).execute();
            log.info("Created indicies.");
            
            // Set only after every step has succeeded, so a failed attempt is retried on the next
            // clearBaseline.
            hasInitializeDatabaseFromScratch = true;
        } catch (Exception e) {
            e.printStackTrace();
            log.log(Level.SEVERE, null, e);
            dbSource = null;
        }  
        
        log.info("Initialization complete.");
    }
    private static boolean hasInitializeDatabaseFromScratch = false;

    /**
     * Running total of adds minus removes across both tiers; it is never recomputed from the table
     * or maps, and it survives serialization.
     */
    private long count = 0;
    /**
     * The world's own factoids, keyed by the object they describe.
     */
    private transient HashMap<Name,List<Factoid>> worldFactoids = new HashMap<>();
    /**
     * The world's own voids, keyed by the object of the factoid they void.
     */
    private transient HashMap<Name,List<org.cymetix.api.data.Void>> worldVoids = new HashMap<>();
    /**
     * Factoids keyed by a linked object, filled by add(Factoid, Name).
     */
    private transient HashMap<Name,List<Factoid>> factoidLinks = new HashMap<>();

    /**
     * In memory only; duplicates are kept, and each add increments count.
     */
    public void add (Factoid f) {
        if (worldFactoids==null)
            worldFactoids = new HashMap<>();
        if (!worldFactoids.containsKey(f.object))
            worldFactoids.put(f.object, new ArrayList<>(5));
        worldFactoids.get(f.object).add(f);
        count++;
    }
    
    /**
     * Checks Directory's current world rather than this.world. Inserts one row: notes joined by
     * newline, the checksum from getContentChecksum, not voided, user "auto".
     */
    public void addBaseline (Factoid f) throws FactoidDatabaseException {
        if (!Directory.getCurrentWorld().isReconstructable())
            throw new FactoidDatabaseException("Can not modify the baseline factoid set using this world.");
        DSL.using(dbSource, SQLDialect.DERBY).insertInto(
            FactoidTable.TABLE,
            FactoidTable.TABLE.NAME,FactoidTable.TABLE.DATE,FactoidTable.TABLE.CITE,
            FactoidTable.TABLE.CONTENT,FactoidTable.TABLE.NOTES,FactoidTable.TABLE.KEY,FactoidTable.TABLE.ISVOIDED,FactoidTable.TABLE.USER)
            .values(f.object.getReferenceSpelling(),(f.date==null ? null : f.date.toString()),(f.citation==null ? null : f.citation.cite),
                    FactoidRecordMapper.pack(f.content),
                    (f.notes==null ? null : f.notes.stream().map(f2->f2.getText()).collect(Collectors.joining("\n"))),f.getContentChecksum(),false,"auto")
            .execute();
        count++;
    }
    
    /**
     * Records a link only; count does not change.
     */
    public void add (Factoid f, Name linkedObject) {
        if (factoidLinks==null) {
            factoidLinks = new HashMap<>();
        }
        if (!factoidLinks.containsKey(linkedObject)) {
            factoidLinks.put(linkedObject, new ArrayList<>(5));
        }
        factoidLinks.get(linkedObject).add(f);
    }

    /**
     * Stores the void in memory without checking that any factoid matches it; matching happens
     * later in getByObject.
     */
    public void add (org.cymetix.api.data.Void v)  throws FactoidDatabaseException {
        if (worldVoids==null)
            worldVoids = new HashMap<>();
        if (!worldVoids.containsKey(v.getFactoidObject()))
            worldVoids.put(v.getFactoidObject(), new ArrayList<>(2));
        worldVoids.get(v.getFactoidObject()).add(v);
    }

    /**
     * Marks every unvoided row with the same name, checksum and date as voided. Zero updated rows,
     * which includes a row that was already voided, raises the exception.
     */
    public void addBaseline (org.cymetix.api.data.Void v) throws FactoidDatabaseException {
        if (!Directory.getCurrentWorld().isReconstructable())
            throw new FactoidDatabaseException("Can not modify the baseline factoid set using this world.");
        Condition isMatchCondition = FactoidTable.TABLE.NAME.eq(v.getFactoidObject().getReferenceSpelling())
            .and(FactoidTable.TABLE.KEY.eq(v.getFactoidToVoidChecksum()))
            .and(FactoidTable.TABLE.ISVOIDED.eq(false));
        // A null date must become IS NULL, because SQL equality with NULL is never true.
        if (v.getFactoidDate()==null)
            isMatchCondition = isMatchCondition.and(FactoidTable.TABLE.DATE.isNull());
        else
            isMatchCondition = isMatchCondition.and(FactoidTable.TABLE.DATE.eq(v.getFactoidDate().toString()));
        int rows = DSL.using(dbSource,SQLDialect.DERBY)
            .update(FactoidTable.TABLE)
            .set(FactoidTable.TABLE.ISVOIDED,true)
            .where(isMatchCondition)
            .execute();
        if (rows==0)
            throw new FactoidDatabaseException("["+v.getFactoidObject()+"] @ "+v.getFactoidDate()+" :: Void does not match any factoids.");
    }
    
    /**
     * World factoids are removed from the map by equals. Baseline deletion removes every row
     * matching name, date, cite and checksum, and requires a reconstructable current world.
     */
    public void remove (Factoid f) throws FactoidDatabaseException {
        if (f.isUser()) {
            if (worldFactoids!=null && worldFactoids.containsKey(f.object))
                worldFactoids.get(f.object).remove(f);
        } else {
            if (!Directory.getCurrentWorld().isReconstructable())
                throw new FactoidDatabaseException("Can not modify the baseline factoid set using this world.");
            DSL.using(dbSource,SQLDialect.DERBY).delete(FactoidTable.TABLE)
                .where(FactoidTable.TABLE.NAME.eq(f.object.getReferenceSpelling()))
                .and(f.date==null ? FactoidTable.TABLE.DATE.isNull() : FactoidTable.TABLE.DATE.eq(f.date.toString()))
                .and(f.citation==null ? FactoidTable.TABLE.CITE.isNull() : FactoidTable.TABLE.CITE.eq(f.citation.cite))
                .and(FactoidTable.TABLE.KEY.eq(f.getContentChecksum()))
                .execute();
        }
        // Decremented even when nothing was removed, and also for baseline deletes.
        count--;
    }
    
    /**
     * Returns baseline and world factoids for one object, sorted by date. Only baseline factoids
     * are checked against the voids; the world's own factoids pass through unchanged.
     */
    public List<Factoid> getByObject (Name objectName) throws FactoidDatabaseException {
        log.fine(() -> "Get factoids for object [" + objectName + "]");
        
        List<org.cymetix.api.data.Void> currentWorldVoidList = (worldVoids==null
                        ? Collections.EMPTY_LIST
                        : worldVoids.getOrDefault(objectName,Collections.EMPTY_LIST));
        // A copy, because checkAgainstVoidList removes matched voids; with two voids of which one
        // matches, the copy shrinks to one while the map keeps both.
        List<org.cymetix.api.data.Void> currentWorldVoidListCopy = (currentWorldVoidList.isEmpty()
                ? Collections.EMPTY_LIST
                : new ArrayList(currentWorldVoidList));
        
        Stream<Factoid> currentWorldFactoidList =
                (worldFactoids==null
                        ? Stream.empty()
                        : worldFactoids.getOrDefault(objectName,Collections.EMPTY_LIST).stream());
        
        // fetch(mapper) loads every row for the name at once; the void check runs lazily as the
        // sorted stream pulls the elements.
        Stream<Factoid> baselineFactoidList = DSL.using(dbSource,SQLDialect.DERBY)
            .select()
            .from(FactoidTable.TABLE)
            .where(FactoidTable.TABLE.NAME.eq(objectName.getReferenceSpelling()))
            .fetch(mapper).stream()
            .map(f -> checkAgainstVoidList(f,currentWorldVoidListCopy));
        
        // Baseline and this world's own factoids together, sorted by date.
        return Stream.concat(baselineFactoidList, currentWorldFactoidList)
            .sorted(Factoid.DATE_COMPARATOR)
            .toList();
    }
    
    /**
     * Finds the first void with an equal date and checksum. It binds the void to the factoid only
     * if the factoid is not already voided, but removes the void either way so it cannot match a
     * second factoid. When nothing matches, remove(null) leaves the list unchanged.
     */
    private Factoid checkAgainstVoidList (Factoid f, List<org.cymetix.api.data.Void> unmatchedVoidList) {
        if (unmatchedVoidList==null || unmatchedVoidList.isEmpty())
            return f;
        
        org.cymetix.api.data.Void v_thatMatched = null;
        for (org.cymetix.api.data.Void v: unmatchedVoidList) {
            boolean doDatesMatch = (v.getFactoidDate()==null ? f.date==null : v.getFactoidDate().equals(f.date));
            boolean doChecksumsMatch = v.getFactoidToVoidChecksum() == f.getContentChecksum();
            if (doDatesMatch && doChecksumsMatch) {
                if (!f.isVoided)
                    v.setFactoidToVoid(f);
                v_thatMatched = v;
                break;
            }
        }
        // Each void is used for at most one factoid.
        unmatchedVoidList.remove(v_thatMatched);
        return f;
    }
    
    /**
     * Tries the baseline first and returns its first row; the world map is searched only if the
     * baseline has none. Baseline rows are not filtered by the voided flag, while world factoids
     * must be unvoided.
     */
    public Factoid getByObjectByContentChecksum (Name objectName, CalendarDate filterDate, long filterContentChecksum) throws FactoidDatabaseException {
        if (this.worldFactoids==null)
            this.worldFactoids = new HashMap<>();
        
        // The or() sits inside the last and(), so rows with the given date or with no date both
        // qualify.
        List<Factoid> list = DSL.using(dbSource,SQLDialect.DERBY)
            .select()
            .from(FactoidTable.TABLE)
            .where(FactoidTable.TABLE.NAME.eq(objectName.getReferenceSpelling()))
            .and(FactoidTable.TABLE.KEY.eq(filterContentChecksum))
            .and(FactoidTable.TABLE.DATE.eq( (filterDate==null ? null : filterDate.toString()) )
            .or(FactoidTable.TABLE.DATE.isNull()))
            .fetch(mapper);
        
        if (!list.isEmpty())
            return list.get(0);

        // Scans every list but skips factoids for other objects.
        for (List<Factoid> l1 : this.worldFactoids.values())
            for (Factoid f: l1) {
                if (!f.object.equals(objectName))
                    continue;
                boolean doDatesMatch = (filterDate==null ? f.date==null : filterDate.equals(f.date));
                boolean doChecksumsMatch = filterContentChecksum == f.getContentChecksum();
                if (doDatesMatch && doChecksumsMatch && !f.isVoided)
                    return f;
            }
        return null;
    }
    
    /**
     * Exact match on name, date (IS NULL when the key has none) and checksum. fetchOne returns
     * null for no row and throws if more than one row matches.
     */
    public Factoid getByRetrievalKey (RetrievalKey key) throws FactoidDatabaseException {
        return DSL.using(dbSource,SQLDialect.DERBY)
            .select()
            .from(FactoidTable.TABLE)
            .where(FactoidTable.TABLE.NAME.eq(key.objectname.getReferenceSpelling()))
            .and(key.date==null ? FactoidTable.TABLE.DATE.isNull() : FactoidTable.TABLE.DATE.eq(key.date.toString()))
            .and(FactoidTable.TABLE.KEY.eq(key.checksum))
            .fetchOne(mapper);
    }
    
    /**
     * For each key it loads all rows for the key's object and keeps those key.match accepts.
     * Results follow keyset order, and repeated keys give repeated factoids.
     */
    public ArrayList<Factoid> getByRetrievalKey (List<RetrievalKey> keyset) throws FactoidDatabaseException {
        if (keyset==null || keyset.isEmpty())
            return new ArrayList<>(1);
        ArrayList<Factoid> list = new ArrayList<Factoid>(5);
        for (RetrievalKey key: keyset) {
            list.addAll(
                DSL
                .using(dbSource,SQLDialect.DERBY)
                .select()
                .from(FactoidTable.TABLE)
                    .where(FactoidTable.TABLE.NAME.eq(key.objectname.getReferenceSpelling()))
                .fetch().map(mapper).stream()
                .filter(f->key.match(f))
                .toList());
        }
        return list;
    }

    /**
     * Baseline names only, de-duplicated by the Set through Name equality.
     */
    public Set<Name> getObjectNames() {
        return DSL.using(dbSource,SQLDialect.DERBY)
            .select(FactoidTable.TABLE.NAME)
            .from(FactoidTable.TABLE)
            .fetch().stream().map(r->new Name(r.getValue(FactoidTable.TABLE.NAME)))
            .collect(Collectors.toSet());
    }

    /**
     * This world's own voids for the object.
     */
    public List<org.cymetix.api.data.Void> getVoidsByObject (Name objectName) {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(worldVoids==null ? Collections.EMPTY_LIST : worldVoids.getOrDefault(objectName, Collections.EMPTY_LIST));
    }

    public long getCount () {
        return count;
    }
    
    /**
     * World factoids in the map plus every baseline row for the name, voided rows included.
     */
    public long getCountByObject (Name objectName) {
        return (worldFactoids==null ? 0 : worldFactoids.getOrDefault(objectName, Collections.EMPTY_LIST).size()) // User factoids.
                + DSL.using(dbSource,SQLDialect.DERBY)
                .selectCount()
                .from(FactoidTable.TABLE)
                .where(FactoidTable.TABLE.NAME.eq(objectName.getReferenceSpelling())).fetchOne(0,int.class); // Baseline factoids.
    }
    
    /**
     * Counts only the world's own factoids, not the baseline.
     */
    public long getCountByUser () {
        if (worldFactoids==null)
            return 0;
        return worldFactoids.values().stream().mapToLong(List::size).sum();
    }
    
    /**
     * Collects the dates of the world's factoids and voids, unsorted, with duplicates and possible
     * nulls.
     */
    public List<CalendarDate> getDateRangesForUserFactoids () {
        if (worldFactoids==null)
            return Collections.EMPTY_LIST;
        List<CalendarDate> dates = new ArrayList<>();
        if (worldFactoids!=null) {
            for (List<Factoid> list: worldFactoids.values()) {
                for (Factoid f: list) {
                    dates.add(f.date);
                }
            }
        }
        if (worldVoids!=null) {
            for (List<org.cymetix.api.data.Void> list: worldVoids.values()) {
                for (org.cymetix.api.data.Void v: list) {
                    dates.add(v.getFactoidDate());
                }
            }
        }
        return dates;
    }
    
    /**
     * Read-only view that joins two lists without copying; null stands for empty. If list1 has 3
     * elements, get(4) returns list2.get(1). Mutators come from AbstractList and throw
     * UnsupportedOperationException.
     */
    public class CompositeUnmodifiableList<E> extends AbstractList<E> {

        private final List<E> list1;
        private final List<E> list2;

        public CompositeUnmodifiableList(List<E> list1, List<E> list2) {
            this.list1 = (list1 == null ? Collections.EMPTY_LIST : list1);
            this.list2 = (list2 == null ? Collections.EMPTY_LIST : list2);
        }

        @Override
        public E get(int index) {
            if (index < list1.size()) {
                return list1.get(index);
            }
            return list2.get(index - list1.size());
        }

        @Override
        public int size() {
            return list1.size() + list2.size();
        }
    }

    /**
     * Clears only the in-memory tier; count becomes zero even though baseline rows remain.
     */
    public void clear () {
        count = 0;
        if (worldFactoids!=null) {
            worldFactoids.clear();
        } else {
            worldFactoids = new HashMap<>();
        }
        if (worldVoids!=null) {
            worldVoids.clear();
        } else {
            worldVoids = new HashMap<>();
        }
        if (factoidLinks!=null) {
            factoidLinks.clear();
        } else {
            factoidLinks = new HashMap<>();
        }
    }
    
    /**
     * For a reconstructable world, initializeDatabaseFromScratch runs first, so the table exists
     * (rebuilt on the first call), and then all rows are deleted. Other worlds clear only their
     * memory.
     */
    public void clearBaseline () {
        clear();
        if (world.isReconstructable()) {
            initializeDatabaseFromScratch();
            DSL.using(dbSource,SQLDialect.DERBY).deleteFrom(FactoidTable.TABLE).execute();
        }
    }

    /**
     * Shallow copy: the maps are shared, so changes through either instance show in both. Missing
     * maps are created here first so that both instances hold the same map objects rather than
     * each creating its own later.
     */
    @Override
    public FactoidDatabase clone () {
        FactoidDatabase otherDB = new FactoidDatabase(world);
        
        // The clone shares these maps; make sure missing ones exist here.
        if (worldFactoids==null)
            worldFactoids = new HashMap<>();
        if (worldVoids==null)
            worldVoids = new HashMap<>();
        if (factoidLinks==null)
            factoidLinks = new HashMap<>();
        
        otherDB.count = count;
        otherDB.worldFactoids = worldFactoids;
        otherDB.worldVoids = worldVoids;
        otherDB.factoidLinks = factoidLinks;
        
        return otherDB;
    }
    
    /**
     * Same shared-map copy, bound to otherWorld when it differs.
     */
    public FactoidDatabase clone (World otherWorld) {
        FactoidDatabase otherDB = clone();
        if (this.world!=otherWorld)
            otherDB.world=otherWorld;
        return otherDB;
    }

    /**
     * Thrown for baseline changes from a non-reconstructable world and for voids that match no
     * row.
     */
    public static class FactoidDatabaseException extends Exception {
        public FactoidDatabaseException () {
            super();
        }
        public FactoidDatabaseException(String message) {
            super(message);
        }
    }
}
