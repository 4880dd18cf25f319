/*
 * A folio part kept in its own ORMLite table, apart from Article, so FolioPart.queryForId finds it
 * once the Article lookup fails. A new part is filled from an ArticleDescriptor and placed in a
 * folio section by name. updateWith later merges descriptor values field by field under the write
 * lock and collects a PropertyChange for each difference. After unlocking, it moves the part
 * between sections and dispatches those changes. createArticleInstallationDescriptor copies the
 * state back out, and getRoot derives the storage folder from the folio's root.
 */
package pl.welnelix.gdynia.android.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.ArticleInstallationDescriptor;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.signal.collection.SignalingMap;
import pl.welnelix.gdynia.android.utils.ModificationKey;

@DatabaseTable
public class OtherFolioPart
	extends FolioPart<OtherFolioPart>
{
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Shared by all instances and null until getDao first creates it.
	 */
	static Dao<OtherFolioPart, String> _dao = null;

	/**
	 * Do not use. For inner use only.
	 * 
	 * @return the DAO
	 * @throws SQLException
	 */
	public static Dao<OtherFolioPart, String> getDao() throws SQLException {
		// The first call creates and caches the DAO through the static PersistenceManager, so that
		// manager must already be injected; otherwise this throws NullPointerException.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(OtherFolioPart.class);
		}

		return _dao;
	}

	/**
	 * Constructor required by ORMlite.
	 */
	OtherFolioPart() {   
	}

	/**
	 * OtherFolioPart is instantiated as part of its {@link Folio} /
	 * {@link Section}, you should not instantiate an OtherFolioPart directly.
	 * 
	 * @param descriptor Descriptor used to fill in the information of the
	 * OtherFolioPart
	 * @param folio The folio to which the OtherFolioPart is associated
	 */
	OtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
		// The NEW_INSTANCE constructor marks the folio and section as loaded, so _getFolio and
		// _getSection do not query them from the database.
		super(NEW_INSTANCE);
		// Set directly rather than through associateFolio, so this does not add the part to the
		// folio's parts map.
		_folio = folio;
		_id = descriptor.id;
		_serverId = descriptor.serverId;
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		_downloadSize = safeAssign(descriptor.downloadSize);
		_uncompressedSize = safeAssign(descriptor.uncompressedSize);
		_md5 = descriptor.md5;
		_downloadPriority = descriptor.downloadPriority;
		// A descriptor without a section name puts the part in the section stored under the empty
		// key. If the map has no matching section, get returns null and associateSection leaves
		// the part without one.
		if (descriptor.section != null) {
			associateSection(_folio.getSections().get(descriptor.section), true);
		} else {
			associateSection(_folio.getSections().get(""), true);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void postConstruct()
	{
		addToCache(OtherFolioPart.class);
		super.postConstruct();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean updateWith(ModificationKey modificationKey,
		ArticleDescriptor descriptor)
	{
		/*
		 * Updates occurring from this method are performed within a single
		 * write lock
		 */
		 
		if(!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		boolean hasChanges = false;
		List<PropertyChange<?>> changes =
			new ArrayList<PropertyChange<?>>();
		Section originalSection = null;

		// With no current section the name is "", so a descriptor naming "" then counts as no
		// change.
		Section currentSection = _getSection();
		String sectionName = (currentSection == null) ? "" : currentSection.getName();
		SignalingMap<String, Section> sections = _getFolio().getSections();

		_writeLock.lock();
		try {
			// Taken before any field changes and passed to getCalculatedChanges once they are
			// done.
			Queue<Object> propertyValues = getCalculatedPropertyValues();
			// Requires a non-null _id, since a null one throws NullPointerException here; a
			// different id rejects the whole update before anything changes.
			if (!_id.equals(descriptor.id)) {
				throw new IllegalArgumentException( 
					"An Article cannot be updated with an ArticleDescriptor that has a different ID");
			}

			if (descriptor.serverId != null &&
				(_serverId == null || !_serverId.equals(descriptor.serverId))) {
				changes.add(new PropertyChange<OtherFolioPart>(
					this, "serverId", _serverId, descriptor.serverId));
				_serverId = descriptor.serverId;
			}

			if (descriptor.serverVersion != null &&
				_currentServerVersion != (descriptor.serverVersion.intValue())) {
				changes.add(new PropertyChange<OtherFolioPart>(
					this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion));
				_currentServerVersion = descriptor.serverVersion;
			}

			// A null descriptor value means leave unchanged. With _downloadSize 100 and
			// descriptor.downloadSize 250, a change from 100 to 250 is recorded and the field
			// becomes 250.
			if (descriptor.downloadSize != null &&
				_downloadSize != (descriptor.downloadSize.longValue())) {
				changes.add(new PropertyChange<OtherFolioPart>(
					this, "downloadSize", _downloadSize, descriptor.downloadSize));
				_downloadSize = descriptor.downloadSize;
			}
			if (descriptor.uncompressedSize != null &&
				_uncompressedSize != (descriptor.uncompressedSize.longValue())) {
				changes.add(new PropertyChange<OtherFolioPart>(
					this, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize));
				_uncompressedSize = descriptor.uncompressedSize;
			}
			
			if (descriptor.md5 != null &&
				(_md5 == null || !_md5.equals(descriptor.md5))) {
				changes.add(new PropertyChange<OtherFolioPart>(this, "md5", _md5, descriptor.md5));
				_md5 = descriptor.md5;
			}

			if (descriptor.downloadPriority != null &&
				(_downloadPriority == null || !_downloadPriority.equals(descriptor.downloadPriority))) {
				changes.add(new PropertyChange<OtherFolioPart>(
					this, "downloadPriority", _downloadPriority, descriptor.downloadPriority));
				_downloadPriority = descriptor.downloadPriority;
			}

			// updateParts is false, so no section's parts map is touched under the lock. An
			// unknown name gives a null newSection, which associateSection ignores, yet a change
			// to null is still recorded.
			if (descriptor.section != null &&
				!sectionName.equals(descriptor.section)) {
				Section newSection = sections.get(descriptor.section);
				originalSection = currentSection;
				associateSection(newSection, false);
				changes.add(new PropertyChange<OtherFolioPart>(this, "section", originalSection, newSection));
			}

			if (!changes.isEmpty()) {
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(propertyValues));
				hasChanges = true;
			}
		}
		finally {
			_writeLock.unlock();

			// Section parts are updated and changes are dispatched even when the update fails
			if (originalSection != null) {
				// Removes the part from the old section if it really moved and makes sure the
				// current section lists it. With an unknown name the old section is still current,
				// so nothing is removed.
				updateSectionParts(originalSection);
			}

			if (!changes.isEmpty()){
				_changedSignal.dispatch((List) changes);
			}
		}
		return hasChanges;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean wholeDescriptor)
	{
		// Read before the read lock is taken; a part with no section fails here with
		// NullPointerException.
		String sectionName = _getSection().getName();
		_readLock.lock();

		try {
			if (_id == null) {
				throw new IllegalArgumentException(
					"Invalid OtherFolioPart because its ID is null");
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

			// Installation state (root, installed version, installed flag and local storage id) is
			// copied only for the whole descriptor.
			if (wholeDescriptor) {
				descriptor.root = _root;
				descriptor.installedVersion = _installedVersion;
				descriptor.isInstalled = _isInstalled;
				descriptor.localStorageId = _localStorageId;
			}

			return descriptor;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * @see pl.welnelix.gdynia.android.model.Content#getRoot()
	 */
	@Override
	public File getRoot()
	{
		// Derived once from the folio root plus the id, so root "/data/f1" and id "p7" give
		// "/data/f1/p7". The result is cached and, unlike setRoot, does not clear the persisted
		// flag.
		if (_root == null) {
			_root = new File(_getFolio().getRoot().getAbsolutePath() +
				File.separator + getId());
		}

		return _root;
	}

	/**
	 * @see pl.welnelix.gdynia.android.model.Content#setRoot(ModificationKey, File)
	 */
	public void setRoot(ModificationKey modificationKey, File root)
	{
		if (validateKey(modificationKey)) {
			_writeLock.lock();
			try {
				_root = root;
				_persisted.set(false);
			}
			finally {
				_writeLock.unlock();
			}
		}
		else {
			throw new IllegalArgumentException(
				"You must have the modificationKey in order to modify this item");
		}
	}
	
	@Override
	protected Dao<OtherFolioPart, String> getInternalDao()
		throws SQLException
	{
		return getDao();
	}

	@Override
	public int compareTo(FolioPart<?> otherFolioPart)
	{
		int diff = super.compareTo(otherFolioPart);
		// When download priorities tie and the base returns 0, an OtherFolioPart sorts before an
		// Article.
		return (diff == 0 && otherFolioPart instanceof Article) ? -1 : diff;
	}

	@Override
	public String toString() {
		return "[OtherFolioPart " + getId() + "]";
	}
}
