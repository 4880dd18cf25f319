package pl.welnelix.gdynia.android.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.ArticleInstallationDescriptor;
import pl.welnelix.gdynia.android.model.vo.DownloadPriority;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.ModificationKey;

/**
 * Base class for parts of a folio.
 *
 */
public abstract class FolioPart<T>
	extends ContentImpl<T>
		implements Comparable<FolioPart<?>>
{
	/**
	 * Injected by FolioPart$$InjectAdapter. delete uses it to remove the part's temp file and root
	 * folder.
	 */
	@Inject
	FileUtils _fileUtils;

	/**
	 * This has no DatabaseField, so it is not stored and reads false again after the part is
	 * loaded from the database.
	 */
	private boolean _readyToBeParsed = false;

	@DatabaseField(columnName = "id")
	protected String _id = null;

	/**
	 * This has no DatabaseField, so a part loaded from the database has a null server id until
	 * updateWith sets it.
	 */
	protected String _serverId = null;

	/**
	 * ORMLite fills a foreign field with only its id. This flag makes the first _getFolio call
	 * reload the full Folio.
	 */
	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

	@DatabaseField(columnName = "folioId", foreign = true)
	protected Folio _folio = null;

	private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

	@DatabaseField(columnName = "section", foreign = true)
	protected Section _section = null;

	/**
	 * The number of bytes that need to be downloaded.
	 */
	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize = -1L;

	/**
	 * The number of bytes on disk after the content is uncompressed.
	 */
	@DatabaseField(columnName = "uncompressedSize")
	protected long _uncompressedSize = -1L;

	/**
	 * The MD5 value of the content.
	 */
	@DatabaseField(columnName = "md5")
	protected String _md5 = null;

	/**
	 * This priority defines the order in which the PartGroup's need to be
	 * downloaded.
	 */
	@DatabaseField(columnName = "downloadPriority")
	protected DownloadPriority _downloadPriority = DownloadPriority.LOW;

	/**
	 * Constructor required by ORMLite
	 */
	FolioPart()
	{
	}

	/**
	 * Constructor used to create new instances of FolioPart objects.
	 */
	public FolioPart(NewInstanceKey classKey) {
		// New instances get their folio and section assigned directly. Marking both as loaded
		// stops _getFolio and _getSection from replacing them with a database query.
		super(classKey);
		_haveLoadedFolio.set(true);
		_haveLoadedSection.set(true);
	}

	/**
	 * This is the only way we can allow OtherFolioPart and Article to share
	 * the part objects
	 * 
	 * @param id
	 * @throws SQLException
	 */
	public static FolioPart<?> queryForId(String id) throws SQLException {
		// Article is checked first, so an id present in both tables returns the Article. Returns
		// null when neither table has the id.
		FolioPart<?> retValue;
		Article article = Article.getDao().queryForId(id);
		if (article != null) {
			return article;
		}
		else {
			OtherFolioPart otherPart = OtherFolioPart.getDao().queryForId(id);
			if (otherPart != null) {
				return otherPart;
			}
			else {
				retValue = null;
			}
		}
		return retValue;
	}

	/**
	 * Associate the section to the part
	 *
	 * @param section Section that is associated with the part. A null value is ignored.
	 */
	public void associateSection(Section section, boolean updateParts)
	{
		// The section changes only when the argument is non-null and is a different object. The
		// old section is kept for removal only when updateParts is true.
		boolean associateSection = false;
		Section originalSectionObject = null;
		if (section != null) {
			if (_section == null) {
				originalSectionObject = null;
				associateSection = true;
			} else if(_getSection() != section) {
				originalSectionObject = (_getSection() != null && updateParts) ? _getSection() : null;
				associateSection = true;
			}
		}

		if (associateSection) {
			_writeLock.lock();
			try {
				_section = section;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
			}
		}

		// This runs even when the section did not change, so each call re-checks that the
		// section's parts map holds this part.
		if (section != null && updateParts) {
			updateSectionParts(originalSectionObject);
		}
	}

	/**
	 * 
	 * @param folio Folio that is associated with the part. A null value is ignored.
	 */
	public void associateFolio(Folio folio)
	{
		// The part is removed from its previous folio before the field is replaced. Line 179 then
		// adds it to the folio's parts map if it is missing, even when the folio is unchanged.
		boolean associateFolio = false;
		if (folio != null) {
			if (_folio == null) {
				associateFolio = true;
			}
			else if (_getFolio() != folio) {
				if (_getFolio() != null) {
					_getFolio().removePart(this);
				}
				associateFolio = true;
			}
		}

		if (associateFolio) {
			_writeLock.lock();
			try {
				_folio = folio;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
			}
		}

		if (folio != null && !_getFolio().getPartsMap().containsValue(this)) {
			_getFolio().addPart(this);
		}
	}

	@Override
	public boolean canUpdate()
	{
		// This is evaluated before the read lock is taken. An update is possible only when state
		// changes are allowed and the installed version differs from the server version.
		boolean hasChanged = isNewStateChangingOperationAllowed();
		boolean retVal = false;
		_readLock.lock();

		try {
			if (hasChanged) {
				retVal = _installedVersion != _currentServerVersion;
			}
		}
		 finally {
			_readLock.unlock();
		}
		return retVal;
	}

	/**
	 * Removes the part from folio it belongs to. Does not call validateKey.
	 */
	public void orphan()
	{
		// removePart runs before the field is cleared and outside the write lock. Only the field
		// reset is locked.
		if (_getSection() != null) {
			_getSection().removePart(this);
			_writeLock.lock();
			try {
				_section = null;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
			}
		}
		if (_getFolio() != null) {
			_getFolio().removePart(this);
			_writeLock.lock();
			try {
				_folio = null;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
			}
		}
	}

	/**
	 * Updates the installed-state related properties of the current object using
	 * the specified ArticleDescriptor.  Installed-state related properties are
	 * not principal but relate to the state of the object on download.
	 * 
	 * @param modificationKey key to modify the current object
	 */
	public boolean updateInstallationWith(
		ModificationKey modificationKey, ArticleInstallationDescriptor descriptor)
	{
		// The key is checked before the descriptor, so a bad key with a null descriptor reports
		// the key error.
		if (validateKey(modificationKey)) {
			boolean hasChanges = false;

			if (descriptor == null) {
				throw new IllegalArgumentException(
					"Input parameter can not be null");
			}

			_writeLock.lock();
			try {
				// Principal properties are applied first through updateWith, then the
				// installed-state fields. A null descriptor field leaves that value unchanged.
				hasChanges = updateWith(modificationKey, descriptor);

				if (descriptor.installedVersion != null &&
					_installedVersion != descriptor.installedVersion.intValue()) {
					_installedVersion = descriptor.installedVersion;
					_persisted.set(false);
					hasChanges = true;
				}

				if (descriptor.localStorageId != null &&
					_localStorageId != descriptor.localStorageId) {
					_localStorageId = descriptor.localStorageId;
					_persisted.set(false);
					hasChanges = true;
				}

				if (descriptor.isInstalled != null &&
					_isInstalled != descriptor.isInstalled.booleanValue()) {
					_isInstalled = descriptor.isInstalled;
					_persisted.set(false);
					hasChanges = true;
				}
			}
			finally {
				_writeLock.unlock();
			}

			return hasChanges;
		}
		else {
			throw new IllegalArgumentException(
				"You must have the modificationKey in order to modify this item");
		}
	}

	/**
	 * @return The id of this object. This id is not the id found on the server,
	 * use serverId for this purpose. This id is locally generated
	 */
	public String getId()
	{
		_readLock.lock();
		try {
			return _id;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return The id of this object as declared on the server.
	 */
	public String getServerId()
	{
		_readLock.lock();
		try {
			return _serverId;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * @see pl.welnelix.gdynia.android.model.FolioPart#_downloadSize
	 */
	@Override
	public long getDownloadSize()
	{
		_readLock.lock();
		try {
			return _downloadSize;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * @see pl.welnelix.gdynia.android.model.FolioPart#_uncompressedSize
	 */
	public long getUncompressedSize()
	{
		_readLock.lock();
		try {
			return _uncompressedSize;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * @see pl.welnelix.gdynia.android.model.FolioPart#_md5
	 */
	public String getMd5()
	{
		_readLock.lock();
		try {
			return _md5;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * @see pl.welnelix.gdynia.android.model.FolioPart#_folio
	 */
	public Folio getFolio()
	{
		return _getFolio();
	}

	protected Folio _getFolio()
	{
		// Synchronizing on the flag lets only one thread run the query. getAndSet marks it loaded
		// before the query runs, so a failed query is never retried and the id-only folio is kept.
		synchronized (_haveLoadedFolio) {
			if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
				try {
					_folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e,
						"Database exception when getting folio, folioId = %s",
						_folio.getLocalStorageId());
				}
			}
		}

		_readLock.lock();
		try {
			return _folio;
		}
		finally {
			_readLock.unlock();
		}
	}

	public Section getSection()
	{
		return _getSection();
	}

	protected Section _getSection()
	{
		// Same one-time lazy reload as _getFolio. A failed query leaves the id-only section in
		// place.
		synchronized (_haveLoadedSection) {
			if (!_haveLoadedSection.getAndSet(true) && _section != null) {
				try {
					_section = Section.getDao().queryForId(_section.getLocalStorageId());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, e,
						"Database exception when getting section, folioId = %s",
						_folio.getLocalStorageId());
				}
			}
		}
		_readLock.lock();
		try {
			return _section;
		}
		finally {
			_readLock.unlock();
		}
	}

	public DownloadPriority getDownloadPriority()
	{
		_readLock.lock();
		try {
			return _downloadPriority;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * deletes this object and all associated resources (db entries, temp files, expanded zip directories, etc.
	 *
	 * @throws SQLException
	 */
	public void delete() throws SQLException
	{	
		// Paths are collected under the lock, but the folders are deleted after it is released. A
		// database failure is only logged, so the files are still removed.
		List<File> folders = new ArrayList<File>(2);
		_writeLock.lock();
		try {
			if (_tempFile != null && _tempFile.exists()) {
				folders.add(_tempFile);
			}
	
			if (_root != null && _root.exists()) {
				folders.add(_root);
			}
			
			try {
				this.unpersist();
			} catch (SQLException ex) {
				DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to remove [%s] from the database", this);
			}
		} finally {
			_writeLock.unlock();
		}
		
		for (File folder : folders) {
			_fileUtils.recursiveDelete(folder, null);
		}
	}

	/**
	 * By default the parts should be ordered by Download Priority.
	 */
	@Override
	public int compareTo(FolioPart<?> otherFolioPart)
	{
		// A null other part counts as a null priority. A null priority sorts before any non-null
		// one, and two nulls are equal.
		if (otherFolioPart == null || otherFolioPart.getDownloadPriority() == null) {
			return _downloadPriority == null ? 0 : 1;
		}
		if (_downloadPriority == null) {
			return -1;
		}
		// The arguments are reversed, so parts sort in descending DownloadPriority enum order.
		return otherFolioPart.getDownloadPriority().compareTo(_downloadPriority);
	}

	@Override
	public boolean validateKey(ModificationKey key)
	{
		_readLock.lock();
		try {
			// A key valid for the owning section is also accepted. This loads the section while
			// the read lock is held.
			Section section = _getSection();
			return super.validateKey(key) || (section != null && section.validateKey(key));
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * Removes the part from the original section if it differs from the current
	 * one and makes sure the current section contains the part.
	 */
	protected void updateSectionParts(Section originalSection)
	{
		// This is an identity comparison. The old section loses the part only when it is a
		// different object.
		if (originalSection != null && originalSection != this._getSection()) {
			originalSection.removePart(this);
		}

		if (_getSection() != null) {
			if (!_getSection().getPartsMap().containsValue(this)) {
				_getSection().addPart(this);
			}
		}
	}

	/**
	 * Updates the object's principal properties using the specified
	 * ArticleDescriptor.  Only sets values on the current object from the
	 * specified descriptor that are different from the current object values.
	 * 
	 * NOTE If the current object is associated with a folio, you should always
	 * get the properties on the current object using calculatedProperties only
	 * after validating the modification key because its properties can change
	 * 
	 * @param modificationKey key to modify the current object
	 * 
	 * @see {@link #getCalculatedPropertyValues()}
	 * @see {@link #validateKey(ModificationKey)}
	 * @return "true" if at least one of the current object properties was changed
	 */
	public abstract boolean updateWith(
		ModificationKey modificationKey, ArticleDescriptor descriptor);

	/**
	 * Returns the installed-state of the current object as an
	 * ArticleInstallationDescriptor.
	 * 
	 * Can be overridden in order to copy the FolioPart specific
	 * properties to the created descriptor
	 * 
	 * @param wholeDescriptor true if all article properties should be copied
	 * to the descriptor (including ones that are not installed-state related)
	 */
	public abstract ArticleInstallationDescriptor
		createArticleInstallationDescriptor(boolean wholeDescriptor);

	/**
	 * This field is neither persisted nor guarded by the lock.
	 */
	public boolean isReadyToBeParsed() {
		return _readyToBeParsed;
	}

	public void setReadyToBeParsed(boolean readyToBeParsed) {
		this._readyToBeParsed = readyToBeParsed;
	}
}
