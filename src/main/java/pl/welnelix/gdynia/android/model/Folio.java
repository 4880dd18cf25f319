/*
 * Models one publication as a persisted ORMLite row whose fields are copied from a FolioDescriptor
 * by applyFields, both when the folio is built and again in updateWith. Keyed mutators first check
 * a ModificationKey. They then change fields under the write lock, record PropertyChange entries,
 * and dispatch them through _changedSignal only after unlocking. Sections and parts of a folio
 * read from the database are loaded lazily from their own DAOs on first access; a new folio marks
 * both as already loaded. The derived canPurchase value is snapshotted through the
 * calculated-property queue before a change and compared after it, so its changes are reported
 * alongside the direct ones. persist, unpersist and reset cascade from the folio to its sections
 * and parts, handling the folio before or after them in a fixed order.
 */
package pl.welnelix.gdynia.android.model;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.BaseFolioDownload;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.model.vo.SectionDescriptor;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.signal.ChangeSignalMessage;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.signal.collection.SignalingArrayList;
import pl.welnelix.gdynia.android.signal.collection.SignalingHashMap;
import pl.welnelix.gdynia.android.signal.collection.SignalingMap;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.ModificationKey;
import pl.welnelix.gdynia.android.utils.Version;

/**
 * One publication of the library. It holds the server's description of the issue, its download
 * state, and its sections and parts (articles and other parts). Its key is accepted from the
 * operations it owns and from the holder of the {@link LibraryModel} key.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> {

	/**
	 * Set by static injection. That must run before the first getDao call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Shared by every folio instance and null until getDao first runs.
	 */
	static Dao<Folio, String> _dao = null;

	/**
	 * getInternalDao returns this same DAO, so base-class persistence and static callers use one
	 * object.
	 */
	public static Dao<Folio, String> getDao() throws SQLException {
		// The DAO is created on the first call and reused afterwards.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Folio.class);
		}
		return _dao;
	}

	/**
	 * Orders articles by index, in descending order for right binding: a right-binding list is
	 * kept reversed, so its last article is shown first.
	 */
	public static class ArticleComparatorByIndex implements Comparator<Article> {
		/**
		 * Fixed when the comparator is built, so a comparator made before the binding changes
		 * keeps the old direction.
		 */
		private final boolean _isRightBinding;

		public ArticleComparatorByIndex(boolean isRightBinding) {
			_isRightBinding = isRightBinding;
		}

		@Override
		public int compare(Article lhs, Article rhs) {
			// Integer.compare cannot overflow the way a subtraction could; for indexes 2 and 5 it
			// gives -1, so 2 sorts first, and right binding negates that to 1, so 5 sorts first.
			int diff = Integer.compare(lhs.getIndex(), rhs.getIndex());
			return _isRightBinding ? -diff : diff;
		}
	}

	/**
	 * validateKey also consults this model, reset deletes files through _fileUtils, and
	 * updateSectionsAndParts builds new sections and parts through _folioFactory.
	 */
	@Inject LibraryModel _libraryModel;
	@Inject FileUtils _fileUtils;
	@Inject FolioFactory _folioFactory;

	/**
	 * Server-side id; updateWith refuses a descriptor whose id differs, and a folio whose id is
	 * null can never be updated.
	 */
	@DatabaseField(columnName = "id")
	protected String _id = null;

	@DatabaseField(columnName = "productId")
	protected String _productId = null;

	@DatabaseField(columnName = "magazineTitle")
	protected String _magazineTitle = null;

	@DatabaseField(columnName = "folioNumber")
	protected String _folioNumber = null;

	@DatabaseField(columnName = "issueId")
	protected String _issueId = null;

	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	protected String _description = null;

	@DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
	protected String _storeDescription = null;

	@DatabaseField(columnName = "filter")
	protected String _filter = null;

	/**
	 * A non-empty value makes isStage return true.
	 */
	@DatabaseField(columnName = "subpath")
	protected String _subpath = null;

	@DatabaseField(columnName = "price")
	protected String _price = null;

	@DatabaseField(columnName = "priceAmountMicros")
	protected String _priceAmountMicros = null;

	@DatabaseField(columnName = "priceCurrencyCode")
	protected String _priceCurrencyCode = null;

	/**
	 * Null or empty means not entitled; canPurchase and canDownload both read it that way.
	 */
	@DatabaseField(columnName = "entitlementType")
	protected String _entitlementType = null;

	@DatabaseField(columnName = "subscriberId")
	protected String _subscriberId = null;

	@DatabaseField(columnName = "subscriberType")
	protected String _subscriberType = null;

	@DatabaseField(columnName = "date")
	protected Date _date = null;

	/**
	 * Boxed so that null can stand for a value the server never sent; readers go through
	 * safeAssign.
	 */
	@DatabaseField(columnName = "isFree")
	protected Boolean _isFree = null;

	/**
	 * Boxed like _isFree; the getter returns the result of safeAssign rather than the raw field.
	 */
	@DatabaseField(columnName = "landscapePreviewVersion")
	protected Integer _landscapePreviewVersion = null;

	@DatabaseField(columnName = "portraitPreviewVersion")
	protected Integer _portraitPreviewVersion = null;

	/**
	 * Stored as a serialized blob through DataType.SERIALIZABLE, like the two fields that follow.
	 */
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	protected Version _formatVersion = null;

	/**
	 * Compared with MainApplication.VIEWER_VERSION; null counts as compatible with any viewer.
	 */
	@DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
	protected Version _targetViewerVersion = null;

	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	protected TargetDimension _targetDimensions = null;

	@DatabaseField(columnName = "orientation")
	protected SupportedOrientations _orientation = null;

	/**
	 * Decides the order of _articles through ArticleComparatorByIndex.
	 */
	@DatabaseField(columnName = "isRightBinding")
	protected boolean _isRightBinding = false;

	/**
	 * The size declared by the server, -1 when unknown.
	 */
	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize = -1L;

	/**
	 * setViewable sets this flag with a key; reset always clears it.
	 */
	@DatabaseField(columnName = "isViewable")
	protected boolean _isViewable = false;

	@DatabaseField(columnName = "isInstantViewable")
	protected boolean _isInstantViewable = false;

	/**
	 * The purchase type under which the installed copy was downloaded.
	 */
	@DatabaseField(columnName = "downloadEntitlementType")
	protected String _downloadEntitlementType = null;

	/**
	 * Sections are keyed by name; "" is the default section.
	 */
	private final AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);
	/**
	 * Null until getSections first runs; getSections fills it while holding the
	 * _haveLoadedSections monitor, and addSection puts into it while holding the map's own
	 * monitor.
	 */
	private SignalingHashMap<String, Section> _sections = null;

	/**
	 * All parts, keyed by local storage id, so the old and the new version of a part can be held
	 * at the same time during an update.
	 */
	private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
	/**
	 * The same part can be reached through findPart by its server id, which skips any part whose
	 * server version is -1.
	 */
	private SignalingHashMap<String, FolioPart<?>> _parts = null;
	/**
	 * Holds the Article entries of _parts in comparator order; addPart and removePart keep the two
	 * collections in step under the _parts monitor.
	 */
	private SignalingArrayList<Article> _articles = null;

	/**
	 * The reading position is kept in memory only.
	 */
	private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
	/**
	 * Created in postConstruct, so getScrollPositionChangedSignal returns null until then.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	private Dimension _scaleHtmlArticlesToFillDimension = null;

	/**
	 * Constructor required by ORMLite.
	 */
	Folio() {
	}

	/**
	 * Use {@link FolioFactory#createFolio(FolioDescriptor)}.
	 */
	Folio(FolioDescriptor descriptor, FolioFactory folioFactory) {
		super(NEW_INSTANCE);
		// Assigned from the caller, so the factory is present without waiting for injection.
		_folioFactory = folioFactory;
		// A new folio has no stored sections or parts to load.
		_haveLoadedSections.set(true);
		_haveLoadedParts.set(true);
		_id = descriptor.id;
		// A missing server version goes through safeAssign before it reaches the int field.
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		_root = descriptor.root;
		// A null change list means values are only copied: a new object records no PropertyChange
		// entries.
		applyFields(descriptor, null);
	}

	@Override
	public void postConstruct() {
		// Registers the folio in the cache for its class before the base set-up runs.
		addToCache(Folio.class);
		super.postConstruct();
		// Uses the base class's _signalFactory, so it must follow super.postConstruct.
		_scrollPositionChangedSignal = _signalFactory.<ChangeSignalMessage<ScrollPosition>>createSignal();
	}

	// <editor-fold desc="Simple accessors">

	public String getId() {
		// Each getter reads under the shared read lock, so it sees a field either before or after
		// a write-locked change made by this class, never partway through.
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	public String getProductId() {
		_readLock.lock();
		try {
			return _productId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getMagazineTitle() {
		_readLock.lock();
		try {
			return _magazineTitle;
		} finally {
			_readLock.unlock();
		}
	}

	public String getFolioNumber() {
		_readLock.lock();
		try {
			return _folioNumber;
		} finally {
			_readLock.unlock();
		}
	}

	public String getIssueId() {
		_readLock.lock();
		try {
			return _issueId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDescription() {
		_readLock.lock();
		try {
			return _description;
		} finally {
			_readLock.unlock();
		}
	}

	public String getStoreDescription() {
		_readLock.lock();
		try {
			return _storeDescription;
		} finally {
			_readLock.unlock();
		}
	}

	public String getFilter() {
		_readLock.lock();
		try {
			return _filter;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubpath() {
		_readLock.lock();
		try {
			return _subpath;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPrice() {
		_readLock.lock();
		try {
			return _price;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPriceAmountMicros() {
		_readLock.lock();
		try {
			return _priceAmountMicros;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPriceCurrencyCode() {
		_readLock.lock();
		try {
			return _priceCurrencyCode;
		} finally {
			_readLock.unlock();
		}
	}

	public String getEntitlementType() {
		_readLock.lock();
		try {
			return _entitlementType;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubscriberId() {
		_readLock.lock();
		try {
			return _subscriberId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubscriberType() {
		_readLock.lock();
		try {
			return _subscriberType;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the publication date, or null
	 */
	public Date getDate() {
		_readLock.lock();
		try {
			return _date;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * An unknown value counts as not free.
	 */
	public boolean isFree() {
		_readLock.lock();
		try {
			// isFree, canPurchase and isEntitledOrFree all read the boxed field through
			// safeAssign.
			return safeAssign(_isFree);
		} finally {
			_readLock.unlock();
		}
	}

	public int getLandscapePreviewVersion() {
		_readLock.lock();
		try {
			return safeAssign(_landscapePreviewVersion);
		} finally {
			_readLock.unlock();
		}
	}

	public int getPortraitPreviewVersion() {
		_readLock.lock();
		try {
			return safeAssign(_portraitPreviewVersion);
		} finally {
			_readLock.unlock();
		}
	}

	public Version getFormatVersion() {
		_readLock.lock();
		try {
			return _formatVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public Version getTargetViewerVersion() {
		_readLock.lock();
		try {
			return _targetViewerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the target dimensions, or null
	 */
	public TargetDimension getTargetDimensions() {
		_readLock.lock();
		try {
			return _targetDimensions;
		} finally {
			_readLock.unlock();
		}
	}

	public SupportedOrientations getSupportedOrientations() {
		_readLock.lock();
		try {
			return _orientation;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isRightBinding() {
		_readLock.lock();
		try {
			return _isRightBinding;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public long getDownloadSize() {
		_readLock.lock();
		try {
			return _downloadSize;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isViewable() {
		_readLock.lock();
		try {
			return _isViewable;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isInstantViewable() {
		_readLock.lock();
		try {
			return _isInstantViewable;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDownloadEntitlementType() {
		_readLock.lock();
		try {
			return _downloadEntitlementType;
		} finally {
			_readLock.unlock();
		}
	}

	// </editor-fold>

	// <editor-fold desc="Derived state">

	/**
	 * A folio served from a sub path is a staged (test) folio.
	 */
	public boolean isStage() {
		// Both a null and an empty subpath count as not staged.
		return !Strings.isNullOrEmpty(getSubpath());
	}

	/**
	 * @return false when the folio needs a newer viewer than this one.
	 */
	public boolean isCompatible() {
		Version target = getTargetViewerVersion();
		// For a target above VIEWER_VERSION, compareTo is positive and the result is false; an
		// equal target gives true, and so does a null one.
		return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
	}

	public boolean isDownloading() {
		// instanceof is false for null, so the result is also false when no operation is running.
		return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
	}

	/**
	 * A folio can only be downloaded when it is free or entitled.
	 */
	@Override
	public boolean canDownload() {
		// Both conditions must hold: the base check, and being free or having a non-empty
		// entitlement type.
		return super.canDownload() && isEntitledOrFree();
	}

	/**
	 * A folio can be bought when it is neither free nor entitled, nothing is installed and no
	 * state change is pending.
	 */
	public boolean canPurchase() {
		// The base-class check runs before the read lock is taken, so it never runs while this
		// lock is held.
		boolean isAllowed = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			// For example, a folio that is not installed, has installed version -1, is not free
			// and has entitlement type "" can be bought, provided no state change is pending.
			return isAllowed && !_isInstalled && _installedVersion == -1
				&& !safeAssign(_isFree) && Strings.isNullOrEmpty(_entitlementType);
		} finally {
			_readLock.unlock();
		}
	}

	private boolean isEntitledOrFree() {
		_readLock.lock();
		try {
			return safeAssign(_isFree) || !Strings.isNullOrEmpty(_entitlementType);
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	protected Queue<Object> getCalculatedPropertyValues() {
		// The base values come first and canPurchase is appended last; getCalculatedChanges must
		// take them back in the same order.
		Queue<Object> queue = super.getCalculatedPropertyValues();
		queue.add(canPurchase());
		return queue;
	}

	@Override
	protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
		List<PropertyChange<Folio>> changeList = super.getCalculatedChanges(oldValues);
		// A null head means the queue ran short once the base class had taken its own values,
		// leaving none for canPurchase.
		if (oldValues.peek() == null) { throw new IllegalArgumentException("The provided oldValues appears to be malformed");}
		Object old = oldValues.remove();
		// The old value is compared with a freshly computed canPurchase, so callers must take the
		// snapshot before their change and call this after it.
		if (((Boolean) old).booleanValue() != canPurchase()) {
			changeList.add(new PropertyChange<Folio>(this, "canPurchase", old, canPurchase()));
		}
		return changeList;
	}

	/**
	 * @return the sum of the parts' uncompressed sizes, leaving out unknown (-1) sizes.
	 */
	public long calculateUncompressedSize() {
		// For parts of sizes 100, -1 and 50, the result is 150.
		long size = 0;
		// Iterates a copy of the values, so parts added or removed while the loop runs do not
		// affect it.
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
			long partSize = part.getUncompressedSize();
			if (partSize != -1) {
				size += partSize;
			}
		}
		return size;
	}

	// </editor-fold>

	// <editor-fold desc="Keyed mutators">

	public void setViewable(ModificationKey pKey, boolean pViewable) {
		// Both setViewable and setInstantViewable go through setBooleanProperty, which checks the
		// key and reports the change.
		setBooleanProperty(pKey, "isViewable", pViewable);
	}

	public void setInstantViewable(ModificationKey pKey, boolean pInstantViewable) {
		setBooleanProperty(pKey, "isInstantViewable", pInstantViewable);
	}

	private void setBooleanProperty(ModificationKey pKey, String pName, boolean pValue) {
		// The key is checked before the lock is taken, so a bad key changes nothing and sends
		// nothing.
		if (!validateKey(pKey)) { throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); }
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try {
			// Snapshot taken before the change, so getCalculatedChanges can tell whether
			// canPurchase moved.
			Queue<Object> oldPropertyValues = getCalculatedPropertyValues();
			// Only two names are handled; any name other than isViewable is treated as
			// isInstantViewable.
			boolean oldValue = "isViewable".equals(pName) ? _isViewable : _isInstantViewable;
			if (oldValue != pValue) {
				if ("isViewable".equals(pName)) {
					_isViewable = pValue;
				} else {
					_isInstantViewable = pValue;
				}
				// Only marks the folio as unsaved; nothing is written to the database here.
				_persisted.set(false);
				changes.add(new PropertyChange<Folio>(this, pName, oldValue, pValue));
				changes.addAll(getCalculatedChanges(oldPropertyValues));
			}
		} finally {
			// Listeners are called only after the write lock is released, and only when a value
			// actually changed.
			_writeLock.unlock();
			if (!changes.isEmpty()) {
				_changedSignal.dispatch(changes);
			}
		}
	}

	public void setDownloadEntitlementType(ModificationKey pKey, String pType) {
		if (!validateKey(pKey)) { throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); }
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try {
			// Null-safe comparison: null to "x" is a change, while null to null and "x" to "x" are
			// not.
			if (pType == null ? _downloadEntitlementType != null : !pType.equals(_downloadEntitlementType)) {
				changes.add(new PropertyChange<Folio>(this, "downloadEntitlementType", _downloadEntitlementType, pType));
				_downloadEntitlementType = pType;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
			if (!changes.isEmpty()) {
				_changedSignal.dispatch(changes);
			}
		}
	}

	/**
	 * Puts the folio back in the not-downloaded state, after an archive or a cancelled download:
	 * the folio's files and its parts' files are deleted, and the folio, its sections and its parts
	 * are marked not installed and saved.
	 */
	public void reset(ModificationKey pKey) {
		if (!validateKey(pKey)) { throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); }
		List<File> files = new ArrayList<File>();
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try {
			Queue<Object> oldPropertyValues = getCalculatedPropertyValues();
			// Only files that exist now are collected; deleting them waits until every lock has
			// been released.
			addExisting(files, _root);
			addExisting(files, _tempFile);
			if (_isInstalled) {
				changes.add(new PropertyChange<Folio>(this, "isInstalled", true, false));
				_isInstalled = false;
			}
			if (_installedVersion != -1) {
				changes.add(new PropertyChange<Folio>(this, "installedVersion", _installedVersion, -1));
				_installedVersion = -1;
			}
			if (_isViewable) {
				changes.add(new PropertyChange<Folio>(this, "isViewable", true, false));
				_isViewable = false;
			}
			// The temporary file is forgotten even when it did not exist on disk.
			_tempFile = null;
			_persisted.set(false);
			// Adds a canPurchase change if clearing the installed state made the folio
			// purchasable.
			changes.addAll(getCalculatedChanges(oldPropertyValues));
		} finally {
			_writeLock.unlock();
		}

		// The parts and sections take their own locks, so they are reset after the folio's lock is
		// released.
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
			// The part's _root and _tempFile are read and cleared under the part's own write lock;
			// setInstalled and setInstalledVersion are called only after that lock is released.
			part._writeLock.lock();
			try {
				addExisting(files, part._root);
				addExisting(files, part._tempFile);
				part._tempFile = null;
			} finally {
				part._writeLock.unlock();
			}
			part.setInstalled(pKey, false);
			part.setInstalledVersion(pKey, -1);
		}
		// Sections have no files of their own here; only their installed state is cleared.
		for (Section section : new ArrayList<Section>(getSections().values())) {
			section.setInstalled(pKey, false);
			section.setInstalledVersion(pKey, -1);
		}
		// Deletion happens only after every object has been updated and no lock is held.
		for (File file : files) {
			_fileUtils.recursiveDelete(file, null);
		}
		// A failed save is logged, not thrown, so the change signal below is still sent.
		try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist [%s] after a reset", this);
		}
		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
	}

	private static void addExisting(List<File> files, File file) {
		// Null files and files already gone are skipped, so recursiveDelete only receives paths
		// that existed when they were collected.
		if (file != null && file.exists()) {
			files.add(file);
		}
	}

	/**
	 * Applies every non-null field of the descriptor ("" is a value: it clears). A descriptor
	 * whose article descriptors carry a server version is a manifest: its sections and parts are
	 * created or updated, and the parts it no longer lists are marked for deletion. Other article
	 * descriptors (metadata) only update the parts with the same id.
	 *
	 * @return true if anything changed
	 */
	public boolean updateWith(ModificationKey pKey, FolioDescriptor descriptor) {
		if (!validateKey(pKey)) { throw new IllegalArgumentException("You must have the modificationKey in order to modify this item"); }
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		boolean hasChanges = false;
		try {
			_writeLock.lock();
			try {
				Queue<Object> oldPropertyValues = getCalculatedPropertyValues();
				// Checked under the lock, before anything is changed; a folio with a null id
				// rejects every descriptor.
				if (_id == null || !_id.equals(descriptor.id)) {
					throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different ID");
				}
				// A null server version keeps the stored one.
				if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion.intValue()) {
					changes.add(new PropertyChange<Folio>(this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion));
					_currentServerVersion = descriptor.serverVersion;
				}
				applyFields(descriptor, changes);
				// Derived changes are computed only when a field changed, since canPurchase
				// depends only on folio fields.
				if (!changes.isEmpty()) {
					_persisted.set(false);
					changes.addAll(getCalculatedChanges(oldPropertyValues));
				}
			} finally {
				_writeLock.unlock();
			}
			hasChanges = !changes.isEmpty();
			// Sections and parts take their own locks, so they are updated outside the folio's lock.
			hasChanges = updateSectionsAndParts(pKey, descriptor) || hasChanges;
		} finally {
			// Sent in finally, so folio field changes are announced even when updating the
			// sections or parts throws.
			if (!changes.isEmpty()) {
				_changedSignal.dispatch(changes);
			}
		}
		// True when the folio's fields or any section or part changed; section and part changes
		// are not in changes, which holds folio changes only.
		return hasChanges;
	}

	/**
	 * Copies the non-null descriptor fields, recording a change for each differing value when
	 * changes is not null. The caller holds the write lock or owns the new object.
	 */
	private void applyFields(FolioDescriptor d, List<PropertyChange<Folio>> changes) {
		// isNew skips null descriptor values, so a partial descriptor leaves the other fields as
		// they are; for example, a descriptor with only price set changes just that field.
		if (isNew(_magazineTitle, d.magazineTitle)) { record(changes, "magazineTitle", _magazineTitle, d.magazineTitle); _magazineTitle = d.magazineTitle; }
		if (isNew(_productId, d.productId)) { record(changes, "productId", _productId, d.productId); _productId = d.productId; }
		if (isNew(_folioNumber, d.folioNumber)) { record(changes, "folioNumber", _folioNumber, d.folioNumber); _folioNumber = d.folioNumber; }
		if (isNew(_issueId, d.issueId)) { record(changes, "issueId", _issueId, d.issueId); _issueId = d.issueId; }
		if (isNew(_date, d.date)) { record(changes, "date", _date, d.date); _date = d.date; }
		if (isNew(_description, d.description)) { record(changes, "description", _description, d.description); _description = d.description; }
		if (isNew(_storeDescription, d.storeDescription)) { record(changes, "storeDescription", _storeDescription, d.storeDescription); _storeDescription = d.storeDescription; }
		if (isNew(_filter, d.filter)) { record(changes, "filter", _filter, d.filter); _filter = d.filter; }
		if (isNew(_subpath, d.subpath)) { record(changes, "subpath", _subpath, d.subpath); _subpath = d.subpath; }
		if (isNew(_price, d.price)) { record(changes, "price", _price, d.price); _price = d.price; }
		if (isNew(_priceAmountMicros, d.priceAmountMicros)) { record(changes, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros); _priceAmountMicros = d.priceAmountMicros; }
		if (isNew(_priceCurrencyCode, d.priceCurrencyCode)) { record(changes, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode); _priceCurrencyCode = d.priceCurrencyCode; }
		if (isNew(_entitlementType, d.entitlementType)) { record(changes, "entitlementType", _entitlementType, d.entitlementType); _entitlementType = d.entitlementType; }
		if (isNew(_subscriberId, d.subscriberId)) { record(changes, "subscriberId", _subscriberId, d.subscriberId); _subscriberId = d.subscriberId; }
		if (isNew(_subscriberType, d.subscriberType)) { record(changes, "subscriberType", _subscriberType, d.subscriberType); _subscriberType = d.subscriberType; }
		// A null isFree in the descriptor leaves the stored value unchanged.
		if (isNew(_isFree, d.isFree)) { record(changes, "isFree", _isFree, d.isFree); _isFree = d.isFree; }
		if (isNew(_landscapePreviewVersion, d.landscapePreviewVersion)) { record(changes, "landscapePreviewVersion", _landscapePreviewVersion, d.landscapePreviewVersion); _landscapePreviewVersion = d.landscapePreviewVersion; }
		if (isNew(_portraitPreviewVersion, d.portraitPreviewVersion)) { record(changes, "portraitPreviewVersion", _portraitPreviewVersion, d.portraitPreviewVersion); _portraitPreviewVersion = d.portraitPreviewVersion; }
		if (isNew(_formatVersion, d.formatVersion)) { record(changes, "formatVersion", _formatVersion, d.formatVersion); _formatVersion = d.formatVersion; }
		// Compatibility is computed for the old and the new target, so an isCompatible change is
		// recorded too; a target that moves from above VIEWER_VERSION to null records isCompatible
		// changing from false to true.
		if (isNew(_targetViewerVersion, d.targetViewerVersion)) {
			boolean wasCompatible = isCompatibleWith(_targetViewerVersion);
			record(changes, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion);
			_targetViewerVersion = d.targetViewerVersion;
			if (wasCompatible != isCompatibleWith(_targetViewerVersion)) {
				record(changes, "isCompatible", wasCompatible, !wasCompatible);
			}
		}
		if (isNew(_targetDimensions, d.targetDimensions)) { record(changes, "targetDimensions", _targetDimensions, d.targetDimensions); _targetDimensions = d.targetDimensions; }
		if (isNew(_orientation, d.orientation)) { record(changes, "orientation", _orientation, d.orientation); _orientation = d.orientation; }
		// The primitive fields compare the unboxed descriptor value, and a null descriptor value
		// leaves them unchanged.
		if (d.isRightBinding != null && _isRightBinding != d.isRightBinding.booleanValue()) { record(changes, "isRightBinding", _isRightBinding, d.isRightBinding); _isRightBinding = d.isRightBinding; }
		// A null downloadSize keeps the stored value, which stays -1 if the size was never sent.
		if (d.downloadSize != null && _downloadSize != d.downloadSize.longValue()) { record(changes, "downloadSize", _downloadSize, d.downloadSize); _downloadSize = d.downloadSize; }
	}

	/**
	 * Applies the same rule as isCompatible to a value passed in, so applyFields can test the old
	 * and the new target without going through the getter.
	 */
	private static boolean isCompatibleWith(Version target) {
		return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
	}

	/**
	 * equals is called on the new value, so a null old value always counts as different from a
	 * non-null new one.
	 */
	private static boolean isNew(Object oldValue, Object newValue) {
		return newValue != null && !newValue.equals(oldValue);
	}

	/**
	 * Recording is skipped when changes is null, as it is when the constructor calls applyFields.
	 */
	private void record(List<PropertyChange<Folio>> changes, String name, Object oldValue, Object newValue) {
		if (changes != null) {
			changes.add(new PropertyChange<Folio>(this, name, oldValue, newValue));
		}
	}

	private boolean updateSectionsAndParts(ModificationKey pKey, FolioDescriptor descriptor) {
		boolean isManifest = false;
		// A single article with a server version is enough to treat the whole descriptor as a
		// manifest.
		for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors) {
			if (articleDescriptor.serverVersion != null) {
				isManifest = true;
				break;
			}
		}
		boolean hasChanges = false;
		SignalingMap<String, Section> sections = getSections();

		if (isManifest) {
			for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors) {
				// A null section name maps to "", the default section.
				String name = Strings.nullToEmpty(sectionDescriptor.name);
				Section section = sections.get(name);
				if (section == null) {
					// A section that is not yet known is created from its descriptor, and that
					// counts as a change.
					addSection(_folioFactory.createSection(sectionDescriptor, this));
					hasChanges = true;
				} else {
					hasChanges = section.updateServerVersion(pKey, sectionDescriptor.serverVersion) || hasChanges;
				}
			}
		}

		// Collects every part that the descriptor matched or created; for a manifest, the parts it
		// leaves out are the ones marked for deletion.
		Set<FolioPart<?>> listedParts = new HashSet<FolioPart<?>>();
		for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors) {
			// Matching ignores parts whose server version is -1, so a part marked that way is
			// never updated here again.
			FolioPart<?> part = findPart(articleDescriptor.id);
			if (part != null) {
				hasChanges = part.updateWith(pKey, articleDescriptor) || hasChanges;
			} else if (isManifest) {
				// A part without a section goes into the default section, which is made on demand.
				String sectionName = Strings.nullToEmpty(articleDescriptor.section);
				if (sections.get(sectionName) == null) {
					SectionDescriptor sectionDescriptor = new SectionDescriptor();
					sectionDescriptor.name = sectionName;
					// The section made on demand takes the folio's current server version.
					sectionDescriptor.serverVersion = getCurrentServerVersion();
					addSection(_folioFactory.createSection(sectionDescriptor, this));
				}
				// Articles have a place in the reading order; every other part is an OtherFolioPart.
				if (articleDescriptor.index != null) {
					part = _folioFactory.createArticle(articleDescriptor, this);
				} else {
					part = _folioFactory.createOtherFolioPart(articleDescriptor, this);
				}
				part.associateFolio(this);
				// Looked up again from the map because the section may have been created just
				// above.
				part.associateSection(sections.get(sectionName), true);
				hasChanges = true;
			}
			// A metadata descriptor whose id matches no part leaves part null and is ignored.
			if (part != null) {
				listedParts.add(part);
			}
		}

		if (isManifest) {
			for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
				// Parts whose server version is already -1, which findPart also skips, are left
				// alone.
				if (!listedParts.contains(part) && part.getCurrentServerVersion() != -1) {
					part.markForDeletion(pKey);
					hasChanges = true;
				}
			}
		}
		return hasChanges;
	}

	/**
	 * @return the current part with this server-side id, or null
	 */
	private FolioPart<?> findPart(String id) {
		// A null id matches nothing and returns at once.
		if (id == null) {
			return null;
		}
		// The first match wins; when an old and a new version of a part share an id, only a part
		// whose server version is not -1 can be returned.
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
			if (id.equals(part.getId()) && part.getCurrentServerVersion() != -1) {
				return part;
			}
		}
		return null;
	}

	private void addSection(Section section) {
		// Called for its side effect: it creates _sections and loads the stored sections, so the
		// monitor below is not null and a later load cannot overwrite this put.
		getSections();
		synchronized (_sections) {
			_sections.put(section.getName(), section);
		}
	}

	// </editor-fold>

	// <editor-fold desc="Sections and parts">

	/**
	 * @return the sections by name; "" is the default section. A folio read from the database
	 * loads its sections on first access.
	 */
	public SignalingMap<String, Section> getSections() {
		// The flag object is the monitor, so creation and the one-time load each happen once even
		// with concurrent callers.
		synchronized (_haveLoadedSections) {
			if (_sections == null) {
				_sections = new SignalingHashMap<String, Section>();
			}
			// The flag is set before the query, so after an SQLException the map stays empty or
			// partial and later calls do not retry.
			if (!_haveLoadedSections.getAndSet(true)) {
				try {
					// Each loaded section is linked back to this folio object before it is
					// exposed.
					for (Section section : Section.getDao().queryForEq(Section.FOLIO_COLUMN, this)) {
						section.associateFolio(this);
						_sections.put(section.getName(), section);
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the sections of [%s]", this);
				}
			}
			return _sections;
		}
	}

	/**
	 * @return all the parts of this folio. A folio read from the database loads its parts on
	 * first access.
	 */
	public SignalingMap<String, FolioPart<?>> getPartsMap() {
		loadParts();
		return _parts;
	}

	/**
	 * @return the articles in reading order (reversed for right binding)
	 */
	public SignalingArrayList<Article> getArticles() {
		loadParts();
		return _articles;
	}

	/**
	 * Keyed by local storage id, so adding a part with an id already present replaces the map
	 * entry, and the contains check keeps a second copy of an article out of the list.
	 */
	public void addPart(FolioPart<?> part) {
		loadParts();
		synchronized (_parts) {
			_parts.put(part.getLocalStorageId(), part);
			if (part instanceof Article && !_articles.contains(part)) {
				insertArticle((Article) part);
			}
		}
	}

	public void removePart(FolioPart<?> part) {
		loadParts();
		synchronized (_parts) {
			_parts.remove(part.getLocalStorageId());
			if (part instanceof Article) {
				_articles.remove(part);
			}
		}
	}

	/**
	 * Inserts at the sorted position, so the list stays ordered without a resort.
	 */
	private void insertArticle(Article article) {
		// _articles must already be sorted in the same direction; with indexes [1, 3, 5] and no
		// right binding, inserting 4 makes binarySearch return -3, giving position 2, between 3
		// and 5.
		int position = Collections.binarySearch(_articles, article, new ArticleComparatorByIndex(isRightBinding()));
		// When an equal index is found at position p, the new article goes after it, at p + 1.
		_articles.add(position < 0 ? -position - 1 : position + 1, article);
	}

	private void loadParts() {
		synchronized (_haveLoadedParts) {
			if (_parts == null) {
				_parts = new SignalingHashMap<String, FolioPart<?>>();
				_articles = new SignalingArrayList<Article>();
			}
			// Same pattern as getSections: the flag is set first, so a failed load is not retried.
			if (!_haveLoadedParts.getAndSet(true)) {
				try {
					List<FolioPart<?>> loaded = new ArrayList<FolioPart<?>>();
					// Both kinds of part are queried by their folioId column, and articles and
					// other parts are stored in separate tables.
					loaded.addAll(Article.getDao().queryForEq("folioId", this));
					loaded.addAll(OtherFolioPart.getDao().queryForEq("folioId", this));
					List<Article> articles = new ArrayList<Article>();
					for (FolioPart<?> part : loaded) {
						_parts.put(part.getLocalStorageId(), part);
						if (part instanceof Article) {
							articles.add((Article) part);
						}
					}
					// Sorted once, then added to the signaling list in a single addAll.
					Collections.sort(articles, new ArticleComparatorByIndex(isRightBinding()));
					_articles.addAll(articles);
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the parts of [%s]", this);
				}
			}
		}
	}

	// </editor-fold>

	// <editor-fold desc="Reading position">

	public ScrollPosition getScrollPosition() {
		_readLock.lock();
		try {
			return _scrollPosition;
		} finally {
			_readLock.unlock();
		}
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
		return _scrollPositionChangedSignal;
	}

	/**
	 * Stores the position and tells the listeners, with the sender, so that they can ignore their
	 * own changes.
	 *
	 * @param pForceDispatch true to tell the listeners even when the position did not change, as
	 * programmatic navigation does; scroll updates pass false.
	 */
	public void setScrollPosition(ScrollPosition pPosition, Object pSender, boolean pForceDispatch) {
		ScrollPosition oldPosition;
		_writeLock.lock();
		try {
			// The old value is captured and the new one stored under the write lock, so two
			// concurrent setters each see the value they replaced.
			oldPosition = _scrollPosition;
			_scrollPosition = pPosition;
		} finally {
			_writeLock.unlock();
		}
		// pPosition must not be null, since equals is called on it; an unforced call with an
		// unchanged position sends nothing.
		if (pForceDispatch || !pPosition.equals(oldPosition)) {
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, pPosition, pSender));
		}
	}

	public void setScaleHtmlArticlesToFillDimension(Dimension pDimension) {
		_writeLock.lock();
		try {
			_scaleHtmlArticlesToFillDimension = pDimension;
		} finally {
			_writeLock.unlock();
		}
	}

	// </editor-fold>

	// <editor-fold desc="Keys and persistence">

	/**
	 * The key of the library model also opens the folio.
	 */
	@Override
	public boolean validateKey(ModificationKey key) {
		// Either key passes; the base-class check runs first.
		return super.validateKey(key) || _libraryModel.validateKey(key);
	}

	/**
	 * Saves the folio, then its loaded sections and parts, so that a folio read back from the
	 * database finds them.
	 */
	@Override
	public void persist() throws SQLException {
		// The folio row is saved first; only sections and parts already held in memory are saved,
		// and null maps are skipped because nothing was loaded.
		super.persist();
		if (_sections != null) {
			for (Section section : new ArrayList<Section>(_sections.values())) {
				section.persist();
			}
		}
		if (_parts != null) {
			for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_parts.values())) {
				part.persist();
			}
		}
	}

	/**
	 * Deletes the folio's row and the rows of its sections and parts.
	 */
	@Override
	public void unpersist() throws SQLException {
		// getPartsMap and getSections load any stored rows first, so every child row is found; the
		// children are deleted before the folio's own row.
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(getPartsMap().values())) {
			part.unpersist();
		}
		for (Section section : new ArrayList<Section>(getSections().values())) {
			section.unpersist();
		}
		super.unpersist();
	}

	@Override
	protected Dao<Folio, String> getInternalDao() throws SQLException {
		// Lets the base class reach the shared static DAO.
		return getDao();
	}

	// </editor-fold>

	@Override
	public String toString() {
		// Goes through getId and its read lock; the log messages in this class print the folio in
		// this form.
		return "[Folio " + getId() + "]";
	}
}
