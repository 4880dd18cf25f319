/*
 * Article is an ORMLite entity for one folio part. Its server metadata and reading state are
 * stored in a column each through a DAO shared by all articles, while its layout lives only in
 * memory. Every field is read under the read lock and written under the write lock inherited from
 * FolioPart. updateWith merges a descriptor into the fields, collecting a PropertyChange for each
 * difference. After releasing the lock it moves the article between section part maps and
 * dispatches one change signal. createArticleInstallationDescriptor builds the reverse descriptor.
 * The scroll-position and anchor signals are created in postConstruct, which must run before their
 * setters. Each mutation clears _persisted so the next persist writes the row.
 */
package pl.welnelix.gdynia.android.model;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.foliomodel.Tile;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.ArticleInstallationDescriptor;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.signal.ChangeSignalMessage;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.signal.collection.SignalingMap;
import pl.welnelix.gdynia.android.utils.ModificationKey;

/**
 * A part of a folio that the reader shows: its metadata comes from the server, its layout (tiles
 * and layout policies) from the article's own Folio.xml once the part is installed. The layout is
 * not stored, so an article read from the database has no manifest loaded until it is parsed
 * again.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {

	/**
	 * Set by static injection. That must run before the first getDao call.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao call and then reused by every Article, including through
	 * getInternalDao.
	 */
	static Dao<Article, String> _dao = null;

	public static Dao<Article, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Article.class);
		}
		return _dao;
	}

	/**
	 * Stored as a serialized object. New articles start at BEGINNING.
	 */
	@DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
	protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

	/**
	 * Filled from the descriptor. updateWith never sets it back to null, because a null in the
	 * descriptor means "unchanged".
	 */
	@DatabaseField(columnName = "orientations")
	protected SupportedOrientations _orientations = null;

	@DatabaseField(columnName = "title")
	protected String _title = null;

	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	protected String _description = null;

	@DatabaseField(columnName = "author")
	protected String _author = null;

	@DatabaseField(columnName = "kicker")
	protected String _kicker = null;

	@DatabaseField(columnName = "isAdvertisement")
	protected boolean _isAdvertisement = false;

	@DatabaseField(columnName = "hideFromToc")
	protected boolean _hideFromToc = false;

	/**
	 * -1 means the page count is not known.
	 */
	@DatabaseField(columnName = "portraitPages")
	protected int _portraitPages = -1;

	/**
	 * Uses the same -1 convention as _portraitPages.
	 */
	@DatabaseField(columnName = "landscapePages")
	protected int _landscapePages = -1;

	@DatabaseField(columnName = "portraitSmoothScrolling")
	protected boolean _isPortraitSmoothscrolling = false;

	@DatabaseField(columnName = "landscapeSmoothScrolling")
	protected boolean _isLandscapeSmoothscrolling = false;

	/**
	 * Stored as a serialized object, like the scroll position and the pages seen.
	 */
	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	protected TargetDimension _targetDimensions = null;

	/**
	 * A path relative to the article root, or an absolute path.
	 */
	@DatabaseField(columnName = "tocThumbnail")
	protected String _tocThumbnail = null;

	/**
	 * The pages the reader has seen, for analytics.
	 */
	@DatabaseField(columnName = "collectionData", dataType = DataType.SERIALIZABLE)
	protected BitSet _pagesViewed = new BitSet();

	/**
	 * Stays -1 until a descriptor supplies an index.
	 */
	@DatabaseField(columnName = "index")
	protected int _index = -1;

	@DatabaseField(columnName = "isTrustedContent")
	protected boolean _isTrustedContent = false;

	// Layout, read from the article's Folio.xml; not stored.
	private List<Tile> _portraitTiles = null;
	/**
	 * Set together with _portraitTiles, and only when a descriptor carries tiles for at least one
	 * orientation.
	 */
	private List<Tile> _landscapeTiles = null;
	private LayoutType _portraitLayoutPolicy = null;
	private LayoutType _landscapeLayoutPolicy = null;
	/**
	 * Set to true once a descriptor brings tiles, in the constructor or in updateWith. Nothing in
	 * this class sets it back to false.
	 */
	private boolean _isArticleManifestLoaded = false;

	/**
	 * Set by NavigationController and consumed, without a signal, by the handler of its signal.
	 */
	private String _namedAnchor = null;

	/**
	 * Null until postConstruct runs, so the scroll setter must not be called before then.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
	private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

	/**
	 * Constructor required by ORMLite.
	 */
	Article() {
	}

	/**
	 * Use {@link FolioFactory#createArticle(ArticleDescriptor, Folio)}. An
	 * ArticleInstallationDescriptor from {@link #createArticleInstallationDescriptor(boolean)}
	 * builds the next version of an article.
	 */
	Article(ArticleDescriptor descriptor, Folio folio) {
		super(NEW_INSTANCE);
		// _folio must be set before associateSection, because the section is looked up in this
		// folio's sections.
		_folio = folio;
		_id = descriptor.id;
		_serverId = descriptor.serverId;
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		_downloadSize = safeAssign(descriptor.downloadSize);
		_uncompressedSize = safeAssign(descriptor.uncompressedSize);
		_md5 = descriptor.md5;
		// A null priority leaves the value FolioPart already holds.
		if (descriptor.downloadPriority != null) {
			_downloadPriority = descriptor.downloadPriority;
		}
		_index = safeAssign(descriptor.index);
		_orientations = descriptor.orientations;
		_title = descriptor.title;
		_description = descriptor.description;
		_author = descriptor.author;
		_kicker = descriptor.kicker;
		_isAdvertisement = safeAssign(descriptor.isAdvertisement);
		_hideFromToc = safeAssign(descriptor.hideFromToc);
		_isTrustedContent = safeAssign(descriptor.isTrustedContent);
		_targetDimensions = descriptor.targetDimensions;
		_tocThumbnail = descriptor.tocThumbnail;
		_portraitPages = safeAssign(descriptor.portraitPages);
		_landscapePages = safeAssign(descriptor.landscapePages);
		_isPortraitSmoothscrolling = safeAssign(descriptor.isPortraitSmoothscrolling);
		_isLandscapeSmoothscrolling = safeAssign(descriptor.isLandscapeSmoothscrolling);
		// The layout is taken only when at least one tile list is present. The policies are copied
		// along with it even when they are null.
		if (descriptor.portraitTiles != null || descriptor.landscapeTiles != null) {
			_portraitTiles = descriptor.portraitTiles;
			_landscapeTiles = descriptor.landscapeTiles;
			_portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
			_landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
			_isArticleManifestLoaded = true;
		}
		// A null root keeps the root FolioPart already holds.
		if (descriptor.root != null) {
			_root = descriptor.root;
		}
		// The section's parts map is left to the caller: SectionUpdate makes an article's next
		// version while it goes through that map.
		if (descriptor.section != null) {
			associateSection(_folio.getSections().get(descriptor.section), false);
		} else {
			// Articles with no section name are placed in the section stored under the
			// empty-string key.
			associateSection(_folio.getSections().get(""), false);
		}
	}

	@Override
	public void postConstruct() {
		// addToCache and super.postConstruct run before the signals are created, so the signal
		// fields are still null during those calls.
		addToCache(Article.class);
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.<ChangeSignalMessage<ScrollPosition>>createSignal();
		_namedAnchorChangedSignal = _signalFactory.<ChangeSignalMessage<String>>createSignal();
	}

	// <editor-fold desc="Metadata">

	public String getTitle() {
		// Each getter takes the shared read lock, so it never sees a field while updateWith is
		// partway through writing it.
		_readLock.lock();
		try {
			return _title;
		} finally {
			_readLock.unlock();
		}
	}

	public String getKicker() {
		_readLock.lock();
		try {
			return _kicker;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthor() {
		_readLock.lock();
		try {
			return _author;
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

	public boolean isAdvertisement() {
		_readLock.lock();
		try {
			return _isAdvertisement;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean hideFromToc() {
		_readLock.lock();
		try {
			return _hideFromToc;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isTrustedContent() {
		_readLock.lock();
		try {
			return _isTrustedContent;
		} finally {
			_readLock.unlock();
		}
	}

	public SupportedOrientations getOrientations() {
		_readLock.lock();
		try {
			return _orientations;
		} finally {
			_readLock.unlock();
		}
	}

	public TargetDimension getTargetDimensions() {
		_readLock.lock();
		try {
			return _targetDimensions;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the article's place in the folio, from the manifest
	 */
	public int getIndex() {
		_readLock.lock();
		try {
			return _index;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the table of contents thumbnail as a file Uri (a relative path is resolved against
	 * the article root), or null
	 */
	public Uri getTocThumbnail() {
		String thumbnail;
		_readLock.lock();
		try {
			thumbnail = _tocThumbnail;
		} finally {
			_readLock.unlock();
		}
		// An empty string counts as no thumbnail. For example, "thumbs/t.png" with root /data/a
		// becomes the Uri of /data/a/thumbs/t.png, while "/x/t.png" is used as it is.
		if (thumbnail == null || thumbnail.length() == 0) {
			return null;
		}
		File file = new File(thumbnail);
		if (!file.isAbsolute()) {
			// getRoot is called after the read lock is released, so the root may change between
			// reading the path and resolving it.
			file = new File(getRoot(), thumbnail);
		}
		return Uri.fromFile(file);
	}

	// </editor-fold>

	// <editor-fold desc="Layout">

	public List<Tile> getPortraitTiles() {
		_readLock.lock();
		try {
			// Returns the stored list itself, which is the one taken from the descriptor, so
			// callers share it with the article.
			return _portraitTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getLandscapeTiles() {
		_readLock.lock();
		try {
			return _landscapeTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public int getPortraitPages() {
		_readLock.lock();
		try {
			return _portraitPages;
		} finally {
			_readLock.unlock();
		}
	}

	public int getLandscapePages() {
		_readLock.lock();
		try {
			return _landscapePages;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getPortraitLayoutPolicy() {
		_readLock.lock();
		try {
			return _portraitLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLandscapeLayoutPolicy() {
		_readLock.lock();
		try {
			return _landscapeLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isPortraitSmoothscrolling() {
		_readLock.lock();
		try {
			return _isPortraitSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLandscapeSmoothscrolling() {
		_readLock.lock();
		try {
			return _isLandscapeSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * False for an article read from the database until updateWith receives a descriptor that has
	 * tiles.
	 */
	public boolean isArticleManifestLoaded() {
		_readLock.lock();
		try {
			return _isArticleManifestLoaded;
		} finally {
			_readLock.unlock();
		}
	}

	// </editor-fold>

	// <editor-fold desc="Update">

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		boolean hasChanges = false;
		List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
		// Set only when the section changes. The finally block uses it to update the old section's
		// part maps.
		Section originalSection = null;

		// The section and sections map are read before the write lock is taken.
		Section currentSection = _getSection();
		// With no section, the name is "", which matches the default-section key the constructor
		// uses. An empty descriptor section then causes no move.
		String sectionName = (currentSection == null) ? "" : currentSection.getName();
		SignalingMap<String, Section> sections = _getFolio().getSections();

		_writeLock.lock();
		try {
			// These values are taken before any field changes and passed to getCalculatedChanges
			// afterwards, so derived properties are compared before and after the update.
			Queue<Object> propertyValues = getCalculatedPropertyValues();
			if (!_id.equals(descriptor.id)) {
				throw new IllegalArgumentException(
					"An Article cannot be updated with an ArticleDescriptor that has a different ID");
			}

			// A null descriptor field means "leave as is". For example, with _title "A", a null
			// title records nothing, while "B" records change("title", "A", "B") and assigns "B".
			if (isNew(_serverId, descriptor.serverId)) { changes.add(change("serverId", _serverId, descriptor.serverId)); _serverId = descriptor.serverId; }
			// Boxed numbers are unboxed with intValue or longValue, so the values are compared
			// rather than the object references.
			if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion.intValue()) { changes.add(change("currentServerVersion", _currentServerVersion, descriptor.serverVersion)); _currentServerVersion = descriptor.serverVersion; }
			if (descriptor.downloadSize != null && _downloadSize != descriptor.downloadSize.longValue()) { changes.add(change("downloadSize", _downloadSize, descriptor.downloadSize)); _downloadSize = descriptor.downloadSize; }
			if (descriptor.uncompressedSize != null && _uncompressedSize != descriptor.uncompressedSize.longValue()) { changes.add(change("uncompressedSize", _uncompressedSize, descriptor.uncompressedSize)); _uncompressedSize = descriptor.uncompressedSize; }
			if (isNew(_md5, descriptor.md5)) { changes.add(change("md5", _md5, descriptor.md5)); _md5 = descriptor.md5; }
			if (isNew(_downloadPriority, descriptor.downloadPriority)) { changes.add(change("downloadPriority", _downloadPriority, descriptor.downloadPriority)); _downloadPriority = descriptor.downloadPriority; }
			// For example, with _index 2 and descriptor.index 5, this records change("index", 2,
			// 5) and sets _index to 5.
			if (descriptor.index != null && _index != descriptor.index.intValue()) { changes.add(change("index", _index, descriptor.index)); _index = descriptor.index; }
			if (isNew(_orientations, descriptor.orientations)) { changes.add(change("orientations", _orientations, descriptor.orientations)); _orientations = descriptor.orientations; }
			if (isNew(_title, descriptor.title)) { changes.add(change("title", _title, descriptor.title)); _title = descriptor.title; }
			if (isNew(_description, descriptor.description)) { changes.add(change("description", _description, descriptor.description)); _description = descriptor.description; }
			if (isNew(_author, descriptor.author)) { changes.add(change("author", _author, descriptor.author)); _author = descriptor.author; }
			if (isNew(_kicker, descriptor.kicker)) { changes.add(change("kicker", _kicker, descriptor.kicker)); _kicker = descriptor.kicker; }
			if (descriptor.isAdvertisement != null && _isAdvertisement != descriptor.isAdvertisement.booleanValue()) { changes.add(change("isAdvertisement", _isAdvertisement, descriptor.isAdvertisement)); _isAdvertisement = descriptor.isAdvertisement; }
			if (descriptor.hideFromToc != null && _hideFromToc != descriptor.hideFromToc.booleanValue()) { changes.add(change("hideFromToc", _hideFromToc, descriptor.hideFromToc)); _hideFromToc = descriptor.hideFromToc; }
			if (descriptor.isTrustedContent != null && _isTrustedContent != descriptor.isTrustedContent.booleanValue()) { changes.add(change("isTrustedContent", _isTrustedContent, descriptor.isTrustedContent)); _isTrustedContent = descriptor.isTrustedContent; }
			if (isNew(_targetDimensions, descriptor.targetDimensions)) { changes.add(change("targetDimensions", _targetDimensions, descriptor.targetDimensions)); _targetDimensions = descriptor.targetDimensions; }
			if (isNew(_tocThumbnail, descriptor.tocThumbnail)) { changes.add(change("tocThumbnail", _tocThumbnail, descriptor.tocThumbnail)); _tocThumbnail = descriptor.tocThumbnail; }
			if (descriptor.portraitPages != null && _portraitPages != descriptor.portraitPages.intValue()) { changes.add(change("portraitPages", _portraitPages, descriptor.portraitPages)); _portraitPages = descriptor.portraitPages; }
			if (descriptor.landscapePages != null && _landscapePages != descriptor.landscapePages.intValue()) { changes.add(change("landscapePages", _landscapePages, descriptor.landscapePages)); _landscapePages = descriptor.landscapePages; }
			if (descriptor.isPortraitSmoothscrolling != null && _isPortraitSmoothscrolling != descriptor.isPortraitSmoothscrolling.booleanValue()) { changes.add(change("isPortraitSmoothscrolling", _isPortraitSmoothscrolling, descriptor.isPortraitSmoothscrolling)); _isPortraitSmoothscrolling = descriptor.isPortraitSmoothscrolling; }
			if (descriptor.isLandscapeSmoothscrolling != null && _isLandscapeSmoothscrolling != descriptor.isLandscapeSmoothscrolling.booleanValue()) { changes.add(change("isLandscapeSmoothscrolling", _isLandscapeSmoothscrolling, descriptor.isLandscapeSmoothscrolling)); _isLandscapeSmoothscrolling = descriptor.isLandscapeSmoothscrolling; }

			// A descriptor read from the article's Folio.xml carries the layout.
			if (descriptor.portraitTiles != null || descriptor.landscapeTiles != null) {
				_portraitTiles = descriptor.portraitTiles;
				_landscapeTiles = descriptor.landscapeTiles;
				_portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
				_landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
				// A change is recorded only for the false-to-true step. Replacing tiles that are
				// already loaded records no PropertyChange.
				if (!_isArticleManifestLoaded) {
					_isArticleManifestLoaded = true;
					changes.add(change("isArticleManifestLoaded", false, true));
				}
			}

			if (descriptor.section != null && !sectionName.equals(descriptor.section)) {
				// Looked up in the map read before the lock. If no section has that name, the
				// result is null and is passed on as it is.
				Section newSection = sections.get(descriptor.section);
				originalSection = currentSection;
				// The part maps are adjusted in finally, after the lock is released.
				associateSection(newSection, false);
				changes.add(change("section", originalSection, newSection));
			}

			if (!changes.isEmpty()) {
				// _persisted is cleared only when something changed, so an identical descriptor
				// does not cause a write.
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(propertyValues));
				hasChanges = true;
			}
		} finally {
			_writeLock.unlock();

			// This runs in finally, so the old section's parts are updated even if an exception
			// follows the section move.
			if (originalSection != null) {
				updateSectionParts(originalSection);
			}

			// This is also in finally, so listeners hear about changes applied before an
			// exception. There is one dispatch carrying the whole list.
			if (!changes.isEmpty()) {
				_changedSignal.dispatch(changes);
			}
		}
		// False when every field of the descriptor matched, or was null.
		return hasChanges;
	}

	private static boolean isNew(Object oldValue, Object newValue) {
		// A null new value never counts as a change. A non-null value that replaces a null one
		// always does.
		return newValue != null && !newValue.equals(oldValue);
	}

	private PropertyChange<Article> change(String name, Object oldValue, Object newValue) {
		return new PropertyChange<Article>(this, name, oldValue, newValue);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean wholeDescriptor) {
		// The section name is read before the read lock is taken, as in updateWith.
		String sectionName = _getSection().getName();
		_readLock.lock();
		try {
			if (_id == null) {
				throw new IllegalArgumentException("Invalid Article because its ID is null");
			}
			ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
			descriptor.id = _id;
			descriptor.serverId = _serverId;
			descriptor.serverVersion = _currentServerVersion;
			descriptor.downloadSize = _downloadSize;
			descriptor.uncompressedSize = _uncompressedSize;
			descriptor.md5 = _md5;
			descriptor.downloadPriority = _downloadPriority;
			descriptor.section = sectionName;
			descriptor.index = _index;
			descriptor.orientations = _orientations;
			descriptor.title = _title;
			descriptor.description = _description;
			descriptor.author = _author;
			descriptor.kicker = _kicker;
			descriptor.isAdvertisement = _isAdvertisement;
			descriptor.hideFromToc = _hideFromToc;
			descriptor.isTrustedContent = _isTrustedContent;
			descriptor.targetDimensions = _targetDimensions;
			descriptor.tocThumbnail = _tocThumbnail;
			descriptor.portraitPages = _portraitPages;
			descriptor.landscapePages = _landscapePages;
			descriptor.isPortraitSmoothscrolling = _isPortraitSmoothscrolling;
			descriptor.isLandscapeSmoothscrolling = _isLandscapeSmoothscrolling;

			// With false, the descriptor carries only metadata. With true, it also carries the
			// layout and the installation state (root, installed version, installed flag, storage
			// id).
			if (wholeDescriptor) {
				descriptor.portraitTiles = _portraitTiles;
				descriptor.landscapeTiles = _landscapeTiles;
				descriptor.portraitLayoutPolicy = _portraitLayoutPolicy;
				descriptor.landscapeLayoutPolicy = _landscapeLayoutPolicy;
				descriptor.root = _root;
				descriptor.installedVersion = _installedVersion;
				descriptor.isInstalled = _isInstalled;
				descriptor.localStorageId = _localStorageId;
			}
			return descriptor;
		} finally {
			_readLock.unlock();
		}
	}

	// </editor-fold>

	// <editor-fold desc="Reading position and anchors">

	/**
	 * @return the reading position, BEGINNING until the reader moves
	 */
	public ScrollPosition getScrollPosition() {
		_readLock.lock();
		try {
			// A row stored without a position reads back as null.
			return (_scrollPosition != null) ? _scrollPosition : ScrollPosition.BEGINNING;
		} finally {
			_readLock.unlock();
		}
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
		return _scrollPositionChangedSignal;
	}

	/**
	 * Stores the position (saved with the article's next persist) and tells the listeners, with
	 * the sender, so that they can ignore their own changes.
	 *
	 * @param pForceDispatch true to tell the listeners even when the position did not change, as
	 * programmatic navigation does; scroll updates pass false.
	 */
	public void setScrollPosition(ScrollPosition pPosition, Object pSender, boolean pForceDispatch) {
		ScrollPosition oldPosition;
		_writeLock.lock();
		try {
			// A stored null is treated as BEGINNING, so the comparison and the signal's old value
			// match what getScrollPosition reports.
			oldPosition = (_scrollPosition != null) ? _scrollPosition : ScrollPosition.BEGINNING;
			_scrollPosition = pPosition;
			// pPosition must not be null, because equals is called on it.
			if (!pPosition.equals(oldPosition)) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
		// For example, moving from BEGINNING to BEGINNING with pForceDispatch true still
		// dispatches a message in which the old and new values are equal. With false, nothing is
		// sent.
		if (pForceDispatch || !pPosition.equals(oldPosition)) {
			// The signal is dispatched outside the write lock, so handlers can call back into the
			// article's getters.
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, pPosition, pSender));
		}
	}

	/**
	 * Stores the anchor to jump to; the handlers get the article as the sender.
	 */
	public void setNamedAnchor(String pAnchor) {
		String oldAnchor;
		_writeLock.lock();
		try {
			oldAnchor = _namedAnchor;
			_namedAnchor = pAnchor;
		} finally {
			_writeLock.unlock();
		}
		// The signal is dispatched on every call, even when the anchor is unchanged or null.
		_namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldAnchor, pAnchor, this));
	}

	/**
	 * Returns the anchor and clears it, without a signal.
	 */
	public String getAndResetNamedAnchor() {
		_writeLock.lock();
		try {
			String anchor = _namedAnchor;
			_namedAnchor = null;
			return anchor;
		} finally {
			_writeLock.unlock();
		}
	}

	public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
		return _namedAnchorChangedSignal;
	}

	// </editor-fold>

	// <editor-fold desc="Analytics">

	/**
	 * @return the pages seen, one bit per page; the caller sets bits in place and then calls
	 * {@link #pagesViewedWasModified()}
	 */
	public BitSet getPagesViewed() {
		// This takes the write lock rather than the read lock, because it may replace a null set.
		_writeLock.lock();
		try {
			// A row stored without pages reads back as null.
			if (_pagesViewed == null) {
				_pagesViewed = new BitSet();
			}
			return _pagesViewed;
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Marks the article as changed, so its next persist saves the pages seen.
	 */
	public void pagesViewedWasModified() {
		// No lock is taken here. It only clears the flag, which FolioPart holds.
		_persisted.set(false);
	}

	// </editor-fold>

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		// Every article uses the single static DAO.
		return getDao();
	}

	@Override
	public String toString() {
		// getId is called without the article's lock.
		return "[Article " + getId() + "]";
	}
}
