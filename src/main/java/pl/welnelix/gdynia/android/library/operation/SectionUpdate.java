/*
 * Runs a section update. When the operation is ACTIVE, createQueuesAndProgress orphans parts
 * dropped from the server manifest and replaces installed parts that can be updated with newly
 * created parts. It then queues the replacements along with any uninstalled parts and recomputes
 * progress from byte counts. The orphaned and new lists are what getSectionBackupInfo exposes;
 * persist serializes them into one database column, and loadSerializedData reads them back lazily.
 * Every access goes through _getOrphanedParts and _getNewParts, so stored data is loaded before
 * the lists are read or extended. OtherFolioPart directories are renamed aside before their
 * replacement is created.
 */
package pl.welnelix.gdynia.android.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.FolioPart;
import pl.welnelix.gdynia.android.model.OtherFolioPart;
import pl.welnelix.gdynia.android.model.vo.ArticleInstallationDescriptor;
import pl.welnelix.gdynia.android.persistence.ModelObjectCache;
import pl.welnelix.gdynia.android.signal.collection.SignalingMap;

/**
 * The SectionUpdate Operation responsible for doing the download work for the parts that have been selected
 * to be downloaded.
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate>{

	/**
	 * Created lazily on the first call and shared by all instances, including through
	 * getInternalDao and postConstruct.
	 */
	private static Dao<SectionUpdate, String> _dao = null;
	public static Dao<SectionUpdate, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}
		return _dao;
	}
	
	/**
	 * Set by SectionUpdate$$InjectAdapter and used only to create the replacement Article or
	 * OtherFolioPart during an ACTIVE pass.
	 */
	@Inject
	FolioFactory _folioFactory;
	
	/**
	 * Base64 text written by persist, holding the orphaned collection first and the new collection
	 * second.
	 */
	@DatabaseField(columnName = "serializedUpdatedParts")
	protected String _serializedUpdatedParts;
	/**
	 * Set to true on the first load attempt, whether or not decoding succeeds, so a failed read is
	 * not retried.
	 */
	private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);
	/**
	 * Parts removed from the manifest or superseded by a newer version.
	 */
	private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
	/**
	 * Replacement parts and never-installed parts queued by this update.
	 */
	private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();
	
	
	/**
	 * Holds the same list objects as the operation, not copies, so later updates show through.
	 */
	public static class SectionBackupInfo {
		private ArrayList<FolioPart<?>> _orphanedParts;
		private ArrayList<FolioPart<?>> _newParts;
		
		SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts) {
			_orphanedParts = orphanedParts;
			_newParts = newParts;
		}
		
		public ArrayList<FolioPart<?>> getOrphanedParts() { return _orphanedParts; }
		public ArrayList<FolioPart<?>> getNewParts() { return _newParts;}
	}
	
	SectionUpdate () {
		super();
	}
	
	/**
	 * Puts this instance into the DAO's object cache under its id when the id is set; a cache
	 * failure is only logged before the base setup runs.
	 */
	@Override
	public void postConstruct() {
		// Add to persistence cache
		if(this.getId() != null) {
			try {
				ModelObjectCache cache = (ModelObjectCache)this.getDao().getObjectCache();
				cache.silentPut(SectionUpdate.class, this.getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
			}
		}
		
		super.postConstruct();
	}
	

	/*
	 * Appears as though we must "flatten" the serialized string into a single string to persist this objects state
	 * @see pl.welnelix.gdynia.android.library.operation.Operation#persist()
	 */
	@Override
	public void persist() throws SQLException {

		// Going through the getters loads any stored data first, so stored lists are re-serialized
		// rather than dropped. When both lists are empty, the column keeps its previous value.
		if(_getOrphanedParts().size() > 0 || _getNewParts().size() > 0) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", this.getId(), this.getSection());
			ArrayList<ArrayList<FolioPart<?>>> partsCollections = new ArrayList<ArrayList<FolioPart<?>>>(2);
			
			// The order matters, because loadSerializedData reads the orphaned collection first
			// and the new one second.
			partsCollections.add(0, _getOrphanedParts());
			partsCollections.add(1, _getNewParts());
			
			try {
				// If serialization fails, the error is logged and the base persist still writes
				// the previous column value.
				_serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(partsCollections);
			}catch (IOException e) {
				DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
			}
		}
		super.persist();
	}
	
	public SectionBackupInfo getSectionBackupInfo() {
		return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
	}
	
	@Override
	public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
		return this.getDao();
	}
	
	/**
	 * createQueuesAndProgress - If the operation is not ACTIVE the default behaviour is used.
	 * Otherwise removed parts are orphaned, updatable parts are replaced with new ones,
	 * the new parts are queued and the progress is recomputed.
	 */
	@Override
	protected void createQueuesAndProgress() {
		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", this.getState().toString());
		// Outside the ACTIVE state the base class builds the queues and progress.
		if (this.getState() != OperationState.ACTIVE) {
			//if the operation is not active, just simply call super's createQueueAndProgress.
			super.createQueuesAndProgress();
		} else {
			// These counters feed the Progress built at the end. Example: live parts of 10, 20 and
			// 30 bytes, where only the 10-byte one is installed and not updatable, give a total of
			// 60, with 10 downloaded, validated and extracted.
			long bytesTotal = 0;
			long bytesDownloaded = 0;
			long bytesValidated = 0;
			long bytesExtracted = 0;
		
			// Orphaned parts, marked by a server version of -1, add nothing to any counter.
			SignalingMap<String, FolioPart<?>> parts = this.getSection().getPartsMap();
			
			synchronized(_downloadQueue) {
				ArrayList<FolioPart<?>> orphanedParts = new ArrayList<FolioPart<?>>();
				ArrayList<FolioPart<?>> newParts = new ArrayList<FolioPart<?>>();
				
				for (FolioPart<?> fp : parts.values()) {
					
					// A server version of -1 means the part is gone from the manifest; it is
					// orphaned and left out of the byte total.
					if (fp.getCurrentServerVersion() == -1) {
						// Article has been removed from section manifest. Get rid of it.
						orphanedParts.add(fp);
					} else {
						// Parts that will be replaced or downloaded still count in the total, but
						// not in the done counters, so progress starts below 100%.
						bytesTotal += fp.getDownloadSize();
						
						if(fp.isInstalled() && !fp.canUpdate()) {  
							//This part is fully installed at current state, just record how many bytes are there.
							bytesDownloaded += fp.getDownloadSize();
							bytesValidated += fp.getDownloadSize();
							bytesExtracted += fp.getDownloadSize();
						} else {
							//This article is not fully installed or can be updated, find out what article version has installed - which may be empty/0  
							
							if (fp.getInstalledVersion() > -1) { // even if the part is installed, but only way we hit here is the version is upgraded.
								//Need to create new corresponding article for this version. 
								
								//Unprogress the old one - it should go into backup mode
								Progress._partProgressMap.remove(fp);
								
								// Reached only for a part with an installed version that is not
								// fully installed or can update. It is replaced by a new part
								// built from its installation descriptor, and the old part is
								// orphaned.
								FolioPart<?> newPart = null;
								
								ArticleInstallationDescriptor details = fp.createArticleInstallationDescriptor(false);
								
								
								if(fp instanceof Article) {
									newPart = _folioFactory.createArticle(details, _getSection().getFolio());
									
								} else if (fp instanceof OtherFolioPart) {
									// The old directory is renamed first, so the new
									// OtherFolioPart does not find the old contents at the
									// original path.
									backupOtherFolioPartDir(fp);
									
									newPart = _folioFactory.createOtherFolioPart(details, _getSection().getFolio());
								}
									
								
								DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",  fp.getLocalStorageId(), newPart.getLocalStorageId());
								
								orphanedParts.add(fp);
								newParts.add(newPart);
								
							} else {
								// Parts never installed, with an installed version of -1 or lower,
								// are queued as they are rather than replaced.
								newParts.add(fp);
							}
								
							
						}
					}
				}
				
				//finishing up the parts	
				for (FolioPart<?> part : orphanedParts) {
					// Each orphan is persisted and its progress entry dropped. A database error is
					// logged and the loop continues.
					part.orphan();
					
					try {
						part.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(part);
				}
				// The results are appended rather than replacing the lists, so they collect parts
				// from every ACTIVE pass since loading.
				this._getOrphanedParts().addAll(orphanedParts);
				
				for (FolioPart<?> part : newParts) {
					// Each new part is linked to its section and folio before it is queued and
					// persisted.
					part.associateSection(_getSection(), true);
					part.associateFolio(_getSection().getFolio());
				
					// A part already waiting or already downloading is not queued twice.
					if(!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part)){
						_getDownloadQueue().add(part);
					}	
					
					try {
						part.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e);
					}
					Progress._partProgressMap.remove(part);
				}
				
				this._getNewParts().addAll(newParts);
				
				//after putting all articles into new model to handle the article update, it will not match to the correct order by article index, so sort them. 
				Collections.sort(_getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));
				
			} //end of synchronized download queue

			// Built from the counters once the queue lock is released, then handed to
			// updateProgress.
			Progress progress = new Progress(_getSection(), bytesTotal);
			progress._bytesDownloaded = bytesDownloaded;
			progress._bytesValidated = bytesValidated;
			progress._bytesExtracted = bytesExtracted;
			
			this.updateProgress(progress);
			
		} 
	}
		
	/**
	 * Unlike SectionDownload, this leaves the queue alone. It persists (which serializes the part
	 * lists) and then stamps the section's installed version; an SQLException is only logged.
	 */
	@Override
	protected void preDownloadSection() {
		try {
			persist(); //if it is the first install, we are going to make sure we are persisted (so that success or not, we must have record)
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion()); //set version installed into the section.
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}
	
	//Methods ===============
	private ArrayList<FolioPart<?>> _getOrphanedParts(){
		loadSerializedData();
		return _orphanedParts;
	}
	
	private ArrayList<FolioPart<?>> _getNewParts(){
		loadSerializedData();
		return _newParts;
	}
	
	
	/**
	 * Decodes the stored column at most once per instance. The Base64 text becomes an object
	 * stream, from which the orphaned and new collections are read in the order persist wrote
	 * them. Each part is resolved by id through FolioPart.queryForId. Nothing is read when the
	 * column is null or empty or either list already holds entries. Read failures are logged as
	 * warnings and leave the lists unchanged.
	 */
	private void loadSerializedData(){
		synchronized(_haveLoadedSerializedData){
			// getAndSet runs under the lock, so only the first caller decodes and later callers
			// return at once.
			if(!_haveLoadedSerializedData.getAndSet(true)){
				try{
					synchronized(_orphanedParts){
						synchronized(_newParts){
							if(_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0 && _orphanedParts.size() == 0 && _newParts.size() == 0){
								byte[] data = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
								
								ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
								
								final Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
									@Override
									public FolioPart<?> queryForId(String id) throws SQLException {
										return FolioPart.queryForId(id);
									}
								};
								
	
								_persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts, queryable);
								_persistenceUtils.readPersistedObjectCollection(ois, _newParts, queryable);
							
								ois.close();
								
							}
						}
					}
				} catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", this);
				}catch (IOException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", this);
				}
			}
		}
	}
	
	//backup downloaded folio part's directory before replacing parts. 
	private void backupOtherFolioPartDir(FolioPart<?> fp) {
		// Renames a directory root to the same path with "TEMP_BACKUP" appended and points the
		// part at it. Example: a root of /data/part becomes /data/partTEMP_BACKUP. A null root or
		// a root that is not a directory is left untouched, and a failed rename is only logged,
		// leaving the old root in place.
		if (fp instanceof OtherFolioPart) {
			
			File oldFile = fp.getRoot(); //file which corresponds the archieve		
			if (oldFile != null) {
				try {
					
					if (oldFile.isDirectory()) {
						//create new file for backup. 
						File newFile = new File(oldFile.getAbsolutePath() + "TEMP_BACKUP");
						
						DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, new filename=%s", ((FolioPart<?>)fp).getRoot().getAbsolutePath(), newFile.getAbsolutePath());
						
						if (oldFile.renameTo(newFile) == true) {
							((OtherFolioPart)fp).setRoot(_key, newFile); //if it can rename, replace the file with new name
						} else {
							DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", newFile.getAbsolutePath());
						}
					}
				} catch (SecurityException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", oldFile.getAbsolutePath());
				} catch (NullPointerException e) {
					DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", oldFile.getAbsolutePath());
				}
			}
		}
	}
	
}
