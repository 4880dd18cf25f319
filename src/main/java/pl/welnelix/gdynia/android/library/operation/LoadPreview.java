/*
 * Fetches the library preview image of one folio in one orientation as a background Operation and
 * exposes where that image lies on disk. The folio becomes the operation's owner in
 * postConstruct(). doWork() looks the preview URL up in the image loader's disc cache, downloads
 * it synchronously when the file is missing, and keeps the cached file's absolute path.
 */
package pl.welnelix.gdynia.android.library.operation;

import android.os.Process;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;

public class LoadPreview extends Operation<Void>
{
	@Inject
	DistributionService      _distributionService;
	@Inject
	FolioViewUtils           _folioViewUtils;
	@Inject
	LibraryModel             _libraryModel;
	private String           _previewImageURL;
	private Folio            _folio;
	private Orientation      _orientation;
	@Inject
	ImageLoader              _imageloader;
	
	protected LoadPreview(Folio folio, Orientation orientation,
			int renderWidth, int renderHeight)
	{
		// Passes false, so this operation reports itself as not state-changing.
		super(false);
		_folio = folio;
		_orientation = orientation;
		_imageloader = ImageLoader.getInstance();
	}
	
	@Override
	public void postConstruct()
	{
		// The super call comes first: it creates the signals and registers with the operation
		// manager before the folio is told about this operation.
		super.postConstruct();
		setOwner(_folio);
	}
	
	@Override
	protected void doWork() throws Throwable
	{
		String url = _distributionService.getLibraryPreviewURL(_folio,
				_orientation);
		File previewFile = _imageloader.getDiscCache().get(url);
		if (!previewFile.exists())
		{
			DpsLog.d(
					DpsLogCategory.PREVIEW_IMAGES,
					"[%s] [Load Preview Operation] [%s] Starting download.",
					Process.myTid(), _folio.getId());
			if (_imageloader.loadImageSync(url) == null)
			{
				DpsLog.d(
						DpsLogCategory.PREVIEW_IMAGES,
						"[%s] [Load Preview Operation] [%s] download failed.",
						Process.myTid(), _folio.getId());
				// Operation.run() catches this as a plain failure, storing it as the throwable and
				// moving to FAILED.
				throw new FileNotFoundException(_folio.getId()
						+ " download failed.");
			}
			
			DpsLog.d(
					DpsLogCategory.PREVIEW_IMAGES,
					"[%s] [Load Preview Operation] [%s] download success.",
					Process.myTid(), _folio.getId());
		}
		_previewImageURL = previewFile.getAbsolutePath();
	}
	
	/**
	 * Stays null until doWork() has finished without throwing.
	 */
	public String getPreviewImagePath()
	{
		return _previewImageURL;
	}
	
}
