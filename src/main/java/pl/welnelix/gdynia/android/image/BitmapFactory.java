package pl.welnelix.gdynia.android.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.content.MemoryManager;
import pl.welnelix.gdynia.android.content.delegates.IContentLifecycle;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.instantviewing.InstantViewingUtils;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.utils.BitmapUtils;
import pl.welnelix.gdynia.android.utils.DeviceUtils;
import pl.welnelix.gdynia.android.utils.FileUtils;

@Singleton
public class BitmapFactory
{
	/**
	 * Computed once when the class loads, from the system display metrics, so it never follows a
	 * later change in screen size.
	 */
	public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();
	
	@Inject
	BitmapUtils _bitmapUtils;
	
	@Inject
	BitmapPool _bitmapPool;
	
	@Inject
	FileUtils _fileUtils;
	
	@Inject
	FolioViewModel _model;

	@Inject
	SettingsService _settingService;
	
	@Inject
	MemoryManager _memoryManager;
	
	@Inject
	InstantViewingUtils _instantViewingUtils;

	@Inject
	static DeviceUtils _deviceUtils;
	
	@Inject
	public BitmapFactory()
	{
		// Members are injected through the application graph, so even a direct construction gets
		// its dependencies.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Decode asset without bitmap pool.
	 * 
	 * @param article
	 *            Article object
	 * @param overlay
	 *            Overlay object
	 * @param state
	 *            LifecycleState object
	 * @param asset
	 *            Asset object
	 * @param opt
	 *            Options object
	 * @return decoded asset
	 */
	public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay, IContentLifecycle.LifecycleState state, Asset asset, android.graphics.BitmapFactory.Options opt)
	{
		Bitmap b = null;
		// With no options given, a mutable decode at the minimum sample size is set up, which also
		// makes the result usable as a later inBitmap.
		if (opt == null)
		{
			opt = new android.graphics.BitmapFactory.Options();
			opt.inMutable = true;
			opt.inSampleSize = getMinimumInSampleSize(asset.size);
		}
		else if (opt.inBitmap != null && !(opt.inSampleSize == 1 && asset.size.width == opt.inBitmap.getWidth() && asset.size.height == opt.inBitmap.getHeight()))
		{
			opt.inBitmap.recycle();
			opt.inBitmap = null;
			opt.inSampleSize = getMinimumInSampleSize(asset.size);
		}
		String assetPath = asset.uri.getPath();
		try
		{
			// The file is decoded here and, on the non-instant path, decoded again below. The
			// first result is replaced either way, or kept when the file is missing and no bytes
			// arrive.
			b = android.graphics.BitmapFactory.decodeFile(assetPath, opt);
			//If article is instant viewable the image file may not be physically exist
			if (article.getFolio().isInstantViewable() && !_fileUtils.pathExists(assetPath))
			{
				byte[] bytes = _instantViewingUtils.onDemandDownloadRasterAsset(assetPath);
				if (bytes != null)
				{
					b = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
				}
			}
			else
			{
				b = android.graphics.BitmapFactory.decodeFile(assetPath, opt);
			}
		}
		catch (OutOfMemoryError e)
		{
			// An out-of-memory error is handled by the memory manager and not rethrown; the
			// options then return with whatever b held before the failure, possibly null.
			_memoryManager.onOutOfMemory(overlay, state);
		}
		// The decoded bitmap goes back through inBitmap so the caller can pass these options again
		// and reuse it as the next decode target.
		opt.inBitmap = b;

		return opt;
	}

	/**
	 * Decode file.
	 * 
	 * @param filePath
	 *            Path for file
	 * @return the decoded RefCountedBitmap
	 */
	public RefCountedBitmap decodeFile(String filePath)
	{

		RefCountedBitmap entry = null;
		// The path is normalised before both the existence check and the decode, so both see the
		// same path.
		filePath = _fileUtils.normalizeUnicodeInFilePath(filePath);

		//If it's not instant viewable or if it is but the asset file exists in local memory, then just read it normally
		if (!isInstantViewable() || _fileUtils.pathExists(filePath))
		{
			Dimension dimensions = getDimensions(filePath);
			int inSample = getMinimumInSampleSize(dimensions);
			Dimension scaledDimensions = getScaledDimensions(dimensions, inSample);
	
			// Pooled bitmaps are tried only for unsampled decodes. If the pool has no match, entry
			// stays null and this method returns null without decoding at all.
			if (inSample == 1)
			{
				//Get a bitmap out of the available bitmap pool
				entry = _bitmapPool.getBitmap(scaledDimensions, Bitmap.Config.ARGB_8888, false);
				//If one of the existing bitmaps on the pool could be used to decode the image on it
				if (entry != null)
				{
					android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(entry.getBitmap(), inSample);
					Bitmap b = android.graphics.BitmapFactory.decodeFile(filePath, options);
					//If the pool's returned bitmap was not used, then release it immediately
					if (b == null || b != entry.getBitmap())
					{
						entry.release();
						entry = null;
					}
					else
					{
						//ALWAYS remember that decoding to the bitmap through its options only writes (draws) on the bitmap. This will not
						//produce a *new* bitmap and thus the RefCountedBitmap object we have already wraps this bitmap fully
						entry.setOptions(options);
					}
				}
			}
			else
			{
				android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSample);
				Bitmap b = android.graphics.BitmapFactory.decodeFile(filePath, options);
				// A downsampled decode always gets a fresh bitmap, which is then wrapped for
				// reference counting.
				entry = _bitmapPool.refCountBitmap(b, options);
			}
		}
		else
		{
			byte[] bytes = _instantViewingUtils.onDemandDownloadRasterAsset(filePath);
			if (bytes != null)
			{
				entry = decodeByteArray(bytes, 0, bytes.length);
			}
		}
		
		if (entry == null)
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");

		return entry;
	}

	/**
	 * Decode byte array.
	 * 
	 * @param data
	 *            The byte array that contains image data
	 * @param offset
	 *            The start index of image data
	 * @param length
	 *            Number of image bytes from index 'start'
	 * @return the decoded RefCountedBitmap
	 */
	public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length)
	{
		RefCountedBitmap entry = null;
		Dimension dimensions = getDimensions(data, offset, length);
		int inSample = getMinimumInSampleSize(dimensions);
		Dimension scaledDimensions = getScaledDimensions(dimensions, inSample);

		// See decodeFile() method for important notes about pooling logic

		if (inSample == 1)
		{
			//Get a bitmap out of the available bitmap pool
			entry = _bitmapPool.getBitmap(scaledDimensions, Bitmap.Config.ARGB_8888, false);
			//If one of the existing bitmaps on the pool could be used to decode the image on it
			if (entry != null)
			{
				android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(entry.getBitmap(), 1);
				Bitmap b = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
				//If the pool's returned bitmap was not used, then release it immediately
				if (b != null && b == entry.getBitmap())
				{
					//ALWAYS remember that decoding to the bitmap through its options only writes (draws) on the bitmap. This will not
					//produce a *new* bitmap and thus the RefCountedBitmap object we have already wraps this bitmap fully
					entry.setOptions(options);
				}
				else
				{
					DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
					entry.release();
					entry = null;
				}
			}
		}
		else
		{
			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSample);
			Bitmap b = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
			entry = _bitmapPool.refCountBitmap(b, options);
		}
		
		if (entry == null)
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");

		return entry;
	}

	/**
	 * Gives "inSampleSize" for asset to be in limits.
	 * 
	 * @param dim
	 *            Decoded asset's dimensions
	 * @return inSample size
	 */
	public int getMinimumInSampleSize(Dimension dim)
	{
		// Default inSample size, we don't want to actually downsample assets
		// less than MAX_BITMAP_SIZE size
		int inSample = 1;
		// Only an edge above MAX_BITMAP_SIZE triggers downsampling. With a 2048 limit, a 5000x3000
		// image needs ceil(5000/2048) = 3, and 3 rounds up to 4, so it is sampled at 4 and decodes
		// to 1250x750.
		if (dim.width > MAX_BITMAP_SIZE || dim.height > MAX_BITMAP_SIZE)
		{
			// Round the needed downscale factor up to the nearest power of 2
			inSample = (int) Math.pow(2, (int) Math.ceil(Math.log(dim.width > dim.height ? (int) Math.ceil((double) dim.width / MAX_BITMAP_SIZE) : (int) Math.ceil((double) dim.height / MAX_BITMAP_SIZE))
					/ Math.log(2)));
		}
		return inSample;
	}

	/**
	 * Gives Dimension object representing scaled dimension.
	 * 
	 * @param dim
	 *            Desired dimensions
	 * @param inSample
	 *            The sample size.
	 * @return Calculated scaled dimensions
	 */
	public Dimension getScaledDimensions(Dimension dim, int inSample)
	{
		// A sample size below 1 would divide by zero or enlarge the image, so it is rejected.
		if (inSample < 1)
		{
			throw new IllegalArgumentException("inSample size must be greater than 0");
		}
		// No need to calculate anything if we are not downsampling the image
		if (inSample != 1)
		{
			// Integer division truncates, matching the decoder's own floor for power-of-two
			// samples: 4097 / 2 = 2048.
			dim = new Dimension(dim.width / inSample, dim.height / inSample);
		}
		return dim;
	}

	/**
	 * Scale the given RefCountedBitmap to a new bitmap as specified by the given width & height
	 * @param sourceRefCntBitmap The source RefCountedBitmap to scale
	 * @param width The width of the new scaled bitmap
	 * @param height The height of the new scaled bitmap
	 * @return The scaled RefCountedBitmap
	 */
	public RefCountedBitmap createScaledBitmap(RefCountedBitmap sourceRefCntBitmap, int width, int height)
	{
		Bitmap srcBitmap = sourceRefCntBitmap.getBitmap();
		int srcWidth = srcBitmap.getWidth();
		int srcHeight = srcBitmap.getHeight();
		RefCountedBitmap rc = sourceRefCntBitmap;

		// A same-size request returns the source wrapper itself, not a copy, so the caller must
		// not release it twice.
		if (width != srcWidth || height != srcHeight)
		{

			boolean scaleSmooth = true;

			// The target comes from the pool, and a null result is not checked before it is used.
			rc = _bitmapPool.getBitmap(new Dimension(width, height), Bitmap.Config.ARGB_8888, false);

			Canvas canvas = new Canvas();
			Paint paint = new Paint();
			paint.setFilterBitmap(scaleSmooth);
			canvas.setBitmap(rc.getBitmap());
			canvas.drawBitmap(srcBitmap, null, new Rect(0, 0, width, height), paint);
			// Options are cleared because this bitmap's pixels were drawn by a canvas, not
			// produced by a decode.
			rc.setOptions(null);
		}
		return rc;
	}

	/**
	 * Copy the given PDF bitmap, and return a RefCountedPdfBitmap wrapper of it
	 * @param pdf The original PDF bitmap
	 * @return The copied bitmap, wrapped in an RefCountedPdfBitmap instance
	 */
	public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap pdf)
	{
		RefCountedPdfBitmap returnBitmap = null;
		if (pdf != null)
		{
			//First, make sure there's enough resources to create a bitmap according to the given one
			if (!_bitmapPool.canCreateBitmap(pdf.getWidth(), pdf.getHeight(), pdf.getConfig()))
			{
				_bitmapPool.drain();
			}

			// The copy keeps the source's config and mutability so the original PDF bitmap stays
			// with the caller.
			Bitmap copiedBitmap = pdf.copy(pdf.getConfig(), pdf.isMutable());
			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(copiedBitmap, 1);
			returnBitmap = _bitmapPool.refCountPdfBitmap(copiedBitmap, options);
		}

		return returnBitmap;
	}
	
	/**
	 * Releases the bitmap pool resources in case they're not used. 
	 */
	public void releaseResources(boolean isInitialTime)
	{
		_bitmapPool.releaseResources(isInitialTime);
	}

	private Dimension getDimensions(String filePath)
	{
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		// Only bounds are read, so no pixel memory is allocated. An undecodable input leaves the
		// out sizes at their failure values.
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(filePath, options);

		return new Dimension(options.outWidth, options.outHeight);
	}

	private Dimension getDimensions(byte[] data, int offset, int length)
	{
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

		return new Dimension(options.outWidth, options.outHeight);
	}

	private static int getMaxBitmapSize()
	{
		int bitmapSize = 2048;
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int maxDim = Math.max(metrics.widthPixels, metrics.heightPixels);
		// find the best matching bitmap size
		if (maxDim > 2048)
		{
			// Displays larger than 4096 are logged as unsupported but still capped at 4096.
			if (maxDim > 2048 && maxDim <= 4096)
			{
				bitmapSize = 4096;
			}
			else
			{
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDim);
				bitmapSize = 4096;
			}
		}

		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", bitmapSize);
		return bitmapSize;
	}
	
	private boolean isInstantViewable()
	{
		boolean instantViewing = false;
		// Instant viewing applies only when the setting is on and a current folio exists that is
		// itself instant viewable.
		if (_settingService.isInstantViewingTurnedOn())
		{
			if (_model != null)
			{
				Folio currentFolio = _model.getCurrentFolio();
				if (currentFolio != null)
				{
					instantViewing = currentFolio.isInstantViewable();
				}
			}
		}
		return instantViewing;
	}	
}
