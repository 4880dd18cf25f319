/*
 * Tracks the download of a section's folio parts as a persisted operation: it builds the queue of
 * uninstalled parts before downloading and lets a caller move one article to the front.
 * preDownloadSection persists the record, stamps the section's installed version, refills the
 * shared download queue and decides whether a high-priority signal is owed. notifyOthersPartDone
 * fires that signal once no high-priority part is still active or at the head of the queue.
 * reprioritizeArticle suspends other active downloads, rebuilds the queue and cuts simultaneous
 * downloads to one. postConstruct must run first, since it creates the signal and registers the
 * instance in the DAO cache.
 */
package pl.welnelix.gdynia.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.FolioPart;
import pl.welnelix.gdynia.android.model.OtherFolioPart;
import pl.welnelix.gdynia.android.model.vo.DownloadPriority;
import pl.welnelix.gdynia.android.persistence.ModelObjectCache;
import pl.welnelix.gdynia.android.persistence.Persistable;
import pl.welnelix.gdynia.android.persistence.PostConstruct;
import pl.welnelix.gdynia.android.signal.SignalFactory;

@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct  {

	/**
	 * Created lazily on the first getDao call through the persistence manager and then reused by
	 * every instance, including through getInternalDao and postConstruct.
	 */
	private static Dao<SectionDownload, String> _dao = null;
	public static Dao<SectionDownload, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SectionDownload.class);
		}
		return _dao;
	}
	
	/**
	 * Null until postConstruct creates it, so postConstruct must have run before an armed flag can
	 * lead to a dispatch.
	 */
	private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;
	/**
	 * Armed by preDownloadSection only when a high-priority part is active or at the queue head at
	 * that moment.
	 */
	private boolean _shouldNotifyHighPriorityDone = false;
	
	/**
	 * Does nothing unless the flag is armed and no high-priority part remains active or at the
	 * queue head; it then fires once and stays quiet until preDownloadSection arms it again.
	 */
	@Override
	protected void notifyOthersPartDone() {
		//Fire this only after the high priority parts are done. Continue downloading after this.
		if(_shouldNotifyHighPriorityDone && !hasHighPriorityPart()){
			// Cleared before dispatching, so a listener that causes another part-done notification
			// cannot fire the signal a second time.
			_shouldNotifyHighPriorityDone = false;
			_highPriorityDoneSignal.dispatch(null);
			
		}
	}
	
	SectionDownload () {
		super();
		
	}
	
	/**
	 * 
	 * @param part  
	 * @return false if unable to reprioritize, otherwise true
	 */
	boolean reprioritizeArticle(Article part) {
		// Stays true when the article is already installed or already at the queue head. Only a
		// folio that is not viewable makes the call return false.
		boolean bSuccess = true;
		
		if (!_getSection().getFolio().isViewable()) {
			bSuccess = false;
		} else if (part.isInstalled() || _downloadQueue.peek() == part) { //if this part is already downloaded or up to be proceed, just return.
			
		} else {
			//since requested download is different from the current download in progress, we should interrupt current download by stopping it.
			
			//remember the requested part.
			_prioratizedArticle = part;
			
			//pause all downloads currently in downloads queue. If requested part is already in the downloads queue, just keep it running.
			synchronized(_activeDownloads) {
				// Set when the requested article is already active and its operation is neither
				// cancelled nor suspended, so it keeps running instead of being restarted.
				boolean bFound = false;
				//look for file that requested article in the list.
				for (FolioPart fp : _activeDownloads) {
					//get the operation of doing something with this folio part.  
					Operation<?> op = fp.getCurrentStateChangingOperation();
					
					if (fp.equals(part) //if this article is currently in downloads queue
						&& !op.isCancelled() //if operation is not cancelled (operation is still valid
						&& !op.isSuspended()) { //if operation is not suspended (running or waiting to be run) 
						bFound = true;
					} else {
						// Every other active part with an operation is suspended, not cancelled,
						// so it can be resumed later; parts without an operation are skipped.
						if (op != null) {
							op.suspend(); //suspend any other active download
						}  
					}
				}
				
				//now, we are going to clear all downloads the downloads queue;
				_activeDownloads.clear();
				// After the clear, the active list holds at most the requested article. Example:
				// three active parts, one of them the running article, leave a list of just that
				// article and two suspended operations.
				if (bFound) { //if found part from the list, just keep it running
					// The article's operation is resumed only if it is not already active, so a
					// running download is left alone.
					if(!part.getCurrentStateChangingOperation().isActive()){
						part.getCurrentStateChangingOperation().resume();
					}
					_activeDownloads.add(part);
				}	
			}
		
			
			//now pause current operation for further modification.
			synchronized(_downloadQueue) {
				// The whole operation is paused while the queue is rebuilt; the resume() call
				// below restarts it.
				this.setState(OperationState.PAUSED); //pause download operation
		
				//now that no active download exists in download queue, we will recreate downloads queue with the new priority.
				//clears the existing contents, and re-add new list sorting by given prioritization.
				_downloadQueue.clear();
		
				//add not downloaded yet, files to queue
				for (FolioPart<?> fp : this.getSection().getPartsMap().values()) {
					// Installed parts are left out, so a fully installed section ends with an
					// empty queue.
					if (!fp.isInstalled()) { 
						_downloadQueue.add(fp);
					}
				}
			}
			
			
			//now put max simultaneous download 1 to focus on the selected article
			NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
			// Restarts the paused operation, now limited to one part download at a time.
			resume();
			
		}
		
		return bSuccess;
	}
	
	/**
	 * Puts this instance into the DAO's object cache under its id, skipped when the id is null,
	 * then runs the base setup and creates the signal. A cache failure is only logged and does not
	 * stop the rest.
	 */
	@Override
	public void postConstruct() {
		// Add to persistence cache
		if(this.getId() != null) {
			try {
				ModelObjectCache cache = (ModelObjectCache)this.getDao().getObjectCache();
				cache.silentPut(SectionDownload.class, this.getId(), this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
			}
		}
		
		super.postConstruct();
		// Created last, so getPriorityDownloadDoneSignal returns null before postConstruct has
		// run.
		_highPriorityDoneSignal = _signalFactory.createSignal();
	}
	
	public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal() {
		return _highPriorityDoneSignal;
	}

	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException {
		return this.getDao();
	}
	
	
	/**
	 * An SQLException from persist or the version stamp skips the queue rebuild and the signal
	 * arming entirely; it is only logged.
	 */
	@Override
	protected void preDownloadSection() {
		try {
			persist(); //if it is the first install, we are going to make sure we are persisted (so that success or not, we must have record)
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion()); //set version installed into the section.
			
			// Both locks are held while the queue is refilled and the flag is set, taken in the
			// order active list then queue.
			synchronized(_activeDownloads) {
				synchronized(_downloadQueue) {
					//files already in active downloads list is treated already as in the middle of downloading. We will ignore active downloads and do not touch it.
					
					//clear all existing downloads 
					_downloadQueue.clear();
				
					//add not downloaded yet, files to queue
					for (FolioPart<?> fp : this.getSection().getPartsMap().values()) {
						if (!fp.isInstalled()){ 
							_downloadQueue.add(fp);
						}
					}
					// Computed after the refill, so it sees the current active list and the new
					// queue head; if neither is high priority, the signal is not armed for this
					// run.
					_shouldNotifyHighPriorityDone = this.hasHighPriorityPart();
				}
			}
			
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
		}
	}
	
	/**
	 * Checks every active download but only the head of the queue. Example: with no active parts
	 * and a queue of article index 3 followed by article index 0, it returns false.
	 */
	private boolean hasHighPriorityPart(){
		
		synchronized(_activeDownloads) {
			for(FolioPart part : _activeDownloads){
				if(isHighPriorityPart(part)){
					return true;
				}
			}
		}
		
		// The queue head is read outside any lock here, unlike the active list above.
		FolioPart part = (FolioPart)_getDownloadQueue().peek();
		if(part != null && isHighPriorityPart(part)){
			return true;
		}
		return false;
	}
	
	/**
	 * A part counts as high priority if its download priority is HIGH, if it is any
	 * OtherFolioPart, or if it is the article at index 0. That article counts whatever its
	 * download priority is.
	 */
	private boolean isHighPriorityPart(FolioPart<?> part){
		return part.getDownloadPriority().equals(DownloadPriority.HIGH) || 
			   part instanceof OtherFolioPart || 
			   (part instanceof Article && ((Article)part).getIndex() == 0);
	}
}
