/*
 * Maps a folio section to a database row and fills in its owning Folio and its parts lazily, the
 * first time each is asked for. Two AtomicBoolean flags record whether that loading has already
 * run and also act as the monitors that serialize it. Parts are collected from both the Article
 * and the OtherFolioPart tables and kept by local storage id. A server-version change is allowed
 * for a key accepted by this section or by its folio. Such a change is recorded under the write
 * lock and dispatched only after the lock is released. compareTo orders sections by the priority
 * of their most urgent part.
 */
package pl.welnelix.gdynia.android.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.model.vo.DownloadPriority;
import pl.welnelix.gdynia.android.model.vo.SectionDescriptor;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.signal.collection.SignalingHashMap;
import pl.welnelix.gdynia.android.signal.collection.SignalingMap;
import pl.welnelix.gdynia.android.utils.ModificationKey;

/**
 * A named group of a folio's parts that is downloaded and updated as one. The section named ""
 * is the folio's default section. Sections are ordered for download: the one holding the most
 * urgent part comes first.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements Comparable<Section> {

	/**
	 * The same name is used as the column of the foreign _folio field below.
	 */
	static final String FOLIO_COLUMN = "folioId";

	/**
	 * Set by static injection. That must run before the first getDao call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Built on the first getDao call and reused afterwards.
	 */
	static Dao<Section, String> _dao = null;

	public static Dao<Section, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Section.class);
		}
		return _dao;
	}

	/**
	 * The empty name marks the folio's default section.
	 */
	@DatabaseField(columnName = "name")
	protected String _name = "";

	/**
	 * ORMLite fills a foreign field with only its id. This flag makes the first _getFolio call
	 * reload the full Folio.
	 */
	private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	@DatabaseField(columnName = FOLIO_COLUMN, foreign = true)
	protected Folio _folio = null;

	/**
	 * Stays false for a section read from the database, so the first getPartsMap call queries its
	 * parts. The new-instance constructor sets it to true.
	 */
	private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
	/**
	 * Null until the first getPartsMap call. addPart and removePart call getPartsMap first so that
	 * the map exists.
	 */
	private SignalingHashMap<String, FolioPart<?>> _parts = null;

	/**
	 * Constructor required by ORMLite.
	 */
	Section() {
	}

	/**
	 * Use {@link FolioFactory#createSection(SectionDescriptor, Folio)}.
	 */
	Section(SectionDescriptor descriptor, Folio owner) {
		super(NEW_INSTANCE);
		// A new section already holds its real folio and has no stored parts, so both lazy loads
		// are skipped.
		_haveLoadedFolio.set(true);
		_haveLoadedParts.set(true);
		// A descriptor without a name produces the default section.
		_name = (descriptor.name != null) ? descriptor.name : "";
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		_folio = owner;
	}

	@Override
	public void postConstruct() {
		addToCache(Section.class);
		super.postConstruct();
	}

	public String getName() {
		_readLock.lock();
		try {
			return _name;
		} finally {
			_readLock.unlock();
		}
	}

	public Folio getFolio() {
		return _getFolio();
	}

	protected Folio _getFolio() {
		synchronized (_haveLoadedFolio) {
			// getAndSet runs before the null test, so the flag becomes true even when _folio is
			// null. The query is attempted at most once; if it fails, the id-only folio is kept.
			if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
				try {
					// Replaces the id-only instance with the full row. ORMLite returns null when
					// no row has that id, which would leave _folio null.
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
				}
			}
		}
		// The read lock pairs with the write lock that associateFolio takes when it assigns
		// _folio.
		_readLock.lock();
		try {
			return _folio;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Sets the folio of a section read from the database, so it need not be queried.
	 */
	public void associateFolio(Folio folio) {
		synchronized (_haveLoadedFolio) {
			_writeLock.lock();
			try {
				// A null or different folio id marks the row as unsaved. The argument must be
				// non-null, because its id is read here.
				if (_folio == null || !folio.getLocalStorageId().equals(_folio.getLocalStorageId())) {
					_persisted.set(false);
				}
				_folio = folio;
			} finally {
				_writeLock.unlock();
			}
			// Setting the flag stops a later _getFolio from replacing this folio with a query
			// result.
			_haveLoadedFolio.set(true);
		}
	}

	/**
	 * @return the parts of this section. A section read from the database loads them on first
	 * access.
	 */
	public SignalingMap<String, FolioPart<?>> getPartsMap() {
		synchronized (_haveLoadedParts) {
			if (_parts == null) {
				_parts = new SignalingHashMap<String, FolioPart<?>>();
			}
			// The load runs only once. After an SQLException the flag stays true and the map keeps
			// whatever parts were added before the failure.
			if (!_haveLoadedParts.getAndSet(true)) {
				try {
					// Articles are added first, then the other parts. If two parts share a local
					// storage id, the later put wins.
					for (Article article : Article.getDao().queryForEq("section", this)) {
						_parts.put(article.getLocalStorageId(), article);
					}
					for (OtherFolioPart part : OtherFolioPart.getDao().queryForEq("section", this)) {
						_parts.put(part.getLocalStorageId(), part);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the parts of [%s]", this);
				}
			}
			return _parts;
		}
	}

	public void addPart(FolioPart<?> part) {
		// Called for its side effect: it creates the map and loads the stored parts before this
		// part is added.
		getPartsMap();
		synchronized (_parts) {
			_parts.put(part.getLocalStorageId(), part);
		}
	}

	public void removePart(FolioPart<?> part) {
		getPartsMap();
		synchronized (_parts) {
			_parts.remove(part.getLocalStorageId());
		}
	}

	/**
	 * @return the sum of the parts' download sizes, leaving out unknown (-1) sizes.
	 */
	@Override
	public long getDownloadSize() {
		long size = 0;
		// Works on a copy of the values, so parts added or removed meanwhile do not disturb the
		// loop. Sizes 100, -1 and 50 give 150.
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
			long partSize = part.getDownloadSize();
			if (partSize != -1) {
				size += partSize;
			}
		}
		return size;
	}

	/**
	 * Takes the server version from a new manifest.
	 *
	 * @return true if it changed
	 */
	boolean updateServerVersion(ModificationKey pKey, Integer pServerVersion) {
		if (!validateKey(pKey)) { throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); }
		// A manifest without a version counts as no change, and nothing is dispatched.
		if (pServerVersion == null) {
			return false;
		}
		List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
		_writeLock.lock();
		try {
			if (_currentServerVersion != pServerVersion.intValue()) {
				// The calculated values are captured before the version changes, so
				// getCalculatedChanges can compare them with the values afterwards.
				Queue<Object> oldPropertyValues = getCalculatedPropertyValues();
				changes.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, pServerVersion));
				_currentServerVersion = pServerVersion;
				// Marks the row as unsaved; this method itself writes nothing.
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(oldPropertyValues));
			}
		} finally {
			_writeLock.unlock();
			// Listeners are called after the write lock is released, so they run without holding
			// it.
			if (!changes.isEmpty()) {
				_changedSignal.dispatch(changes);
			}
		}
		return !changes.isEmpty();
	}

	/**
	 * The folio's key (and so the library model's key) also opens its sections.
	 */
	@Override
	public boolean validateKey(ModificationKey key) {
		if (super.validateKey(key)) {
			return true;
		}
		// If the key fails on this section, the decision falls back to the folio and so to
		// whatever keys the folio accepts.
		Folio folio = _getFolio();
		return folio != null && folio.validateKey(key);
	}

	/**
	 * The most urgent download priority among the parts; HIGH sorts first.
	 */
	private DownloadPriority getHighestPriority() {
		DownloadPriority highest = null;
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
			DownloadPriority priority = part.getDownloadPriority();
			// Keeps the priority that compares greatest and skips nulls. A section with no parts,
			// or with only null priorities, yields null.
			if (priority != null && (highest == null || priority.compareTo(highest) > 0)) {
				highest = priority;
			}
		}
		return highest;
	}

	/**
	 * Sections holding a more urgent part come first; a section with no priority comes last.
	 */
	@Override
	public int compareTo(Section other) {
		DownloadPriority mine = getHighestPriority();
		DownloadPriority theirs = other.getHighestPriority();
		// Equal priorities, including both being null, compare as 0.
		if (mine == theirs) {
			return 0;
		}
		if (mine == null) {
			return 1;
		}
		if (theirs == null) {
			return -1;
		}
		// The operands are reversed, so the section whose priority compares greater gets a
		// negative result and sorts first.
		return theirs.compareTo(mine);
	}

	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public String toString() {
		return "[Section \"" + getName() + "\" " + getLocalStorageId() + "]";
	}
}
