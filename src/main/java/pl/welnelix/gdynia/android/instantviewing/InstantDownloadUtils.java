/*
 * Walks the overlay tree of a parsed folio and hands each referenced asset to a background
 * download. handleOverlays picks a handler by overlay type; each handler gathers that overlay's
 * asset URIs, and container overlays (multi-state and scrollable frame) call back into
 * handleOverlays for their children, so nesting of any depth is covered. Every "file" URI goes to
 * _instantViewingUtils.backgroundDownloadAsset, and each non-negative size it returns is added to
 * the same byte counter that callers set through initBackgroundDownload or resetProgress and raise
 * through incBytesDownloaded. Results are combined with non-short-circuit "&" or a flag, so one
 * failing asset never stops the rest from being attempted.
 */
package pl.welnelix.gdynia.android.instantviewing;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.AudioOverlay;
import pl.welnelix.gdynia.android.foliomodel.ButtonOverlay;
import pl.welnelix.gdynia.android.foliomodel.HyperlinkOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImageOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImagePanOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImageSequenceOverlay;
import pl.welnelix.gdynia.android.foliomodel.MultiStateOverlay;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.ScrollableFrameOverlay;
import pl.welnelix.gdynia.android.foliomodel.VideoOverlay;
import pl.welnelix.gdynia.android.foliomodel.WebviewOverlay;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;

public class InstantDownloadUtils
{
	/**
	 * Starting count used by initBackgroundDownload when the bytes already seen reach or exceed
	 * the total length.
	 */
	public final long BLOCKSIZE = 30000; // 30k bytes
	/**
	 * Running byte total: set by resetProgress, raised by incBytesDownloaded and by every
	 * successful file-asset download in handleOverlayAssetUri.
	 */
	private long _bytesDownloaded = 0;
	/**
	 * Only stored and returned for callers; resetProgress puts it back to 0.
	 */
	private long _previousBlock = 0;

	@Inject
	InstantViewingUtils _instantViewingUtils;

	@Inject
	SignalFactory _signalFactory;

	@Inject
	StreamFactory _streamFactory;

	@Inject
	FileUtils _fileUtils;

	@Inject
	FolioXmlReader _folioXmlReader;

	public void initBackgroundDownload( long bytesSeen, long length )
	{
		// For example, bytesSeen 50000 with length 40000 restarts the counter at 30000, while
		// bytesSeen 10000 with length 40000 keeps 10000.
		if( length <= bytesSeen )
		{
			bytesSeen = BLOCKSIZE;
		}

		resetProgress( bytesSeen );
	}

	public void resetProgress( long count )
	{
		_bytesDownloaded = count;
		// Clearing the previous block here keeps it consistent with the new byte count.
		_previousBlock = 0;
	}

	public void incBytesDownloaded( long blockSize )
	{
		_bytesDownloaded += blockSize;
	}

	public long getBytesDownloaded()
	{
		return _bytesDownloaded;
	}

	public void setPreviousBlock( long val )
	{
		_previousBlock = val;
	}

	public long getPreviousBlock()
	{
		return _previousBlock;
	}

	/**
	 * For a parsed Folio object, go through all overlays and see what assets they
	 * reference.
	 * Then kick off a background download for each referenced file uri.
	 * 
	 * @param folio
	 * @param o
	 */
	public boolean handleOverlays( Folio folio, Overlay o )
	{
		// Stays true for any overlay type not matched below, so such overlays count as handled
		// without downloading anything.
		boolean ok = true;

		// Only the first matching branch runs, so this order decides which handler an overlay that
		// matches more than one type reaches.
		if( o instanceof ImageOverlay )
		{
			ImageOverlay io = ( ImageOverlay )o;
			ok = handleImageOverlay( folio, io );
		}
		else if( o instanceof AudioOverlay )
		{
			AudioOverlay ao = ( AudioOverlay )o;
			ok = handleAudioOverlay( folio, ao );
		}
		else if( o instanceof VideoOverlay )
		{
			VideoOverlay vo = ( VideoOverlay )o;
			ok = handleVideoOverlay( folio, vo );
		}

		else if( o instanceof ButtonOverlay )
		{
			ButtonOverlay bo = ( ButtonOverlay )o;
			ok = handleButtonOverlay( folio, bo );
		}
		else if( o instanceof HyperlinkOverlay )
		{
			HyperlinkOverlay ho = ( HyperlinkOverlay )o;
			ok = handleHyperlinkOverlay( folio, ho );
		}
		else if( o instanceof WebviewOverlay )
		{
			WebviewOverlay wo = ( WebviewOverlay )o;
			ok = handleWebviewOverlay( folio, wo );
		}

		else if( o instanceof MultiStateOverlay )
		{
			MultiStateOverlay mso = ( MultiStateOverlay )o;
			ok = handleMultiStateOverlay( folio, mso );
		}
		else if( o instanceof ScrollableFrameOverlay )
		{
			ScrollableFrameOverlay sfo = ( ScrollableFrameOverlay )o;
			ok = handleScrollableFrameOverlay( folio, sfo );
		}
		else if( o instanceof ImagePanOverlay )
		{
			ImagePanOverlay ipo = ( ImagePanOverlay )o;
			ok = handleImagePanOverlay( folio, ipo );
		}
		else if( o instanceof ImageSequenceOverlay )
		{
			ImageSequenceOverlay iso = ( ImageSequenceOverlay )o;
			ok = handleImageSequenceOverlay( folio, iso );
		}

		return ok;
	}

	private boolean handleImageOverlay( Folio folio, ImageOverlay io )
	{
		return handleAssets( folio, io.portraitAsset, io.portraitPdfThumbnail, io.landscapeAsset, io.landscapePdfThumbnail );
	}

	private boolean handleAudioOverlay( Folio folio, AudioOverlay ao )
	{
		// Each later line uses "&" with the running result on the right, so all four asset lists
		// are still processed after a failure.
		boolean theResult = handleOverlayAssetUri( folio, ao.uri );
		theResult = handleAssets( folio, ao.portraitPlayAssets ) & theResult;
		theResult = handleAssets( folio, ao.portraitPauseAssets ) & theResult;
		theResult = handleAssets( folio, ao.landscapePlayAssets ) & theResult;
		theResult = handleAssets( folio, ao.landscapePauseAssets ) & theResult;

		return theResult;
	}

	private boolean handleVideoOverlay( Folio folio, VideoOverlay vo )
	{
		return handleOverlayAssetUri( folio, vo.uri );
	}

	private boolean handleButtonOverlay( Folio folio, ButtonOverlay bo )
	{
		return handleAssets( folio, bo.portraitDisabledAsset, bo.portraitDownAsset, bo.portraitNormalAsset, bo.portraitSelectedAsset, bo.landscapeDisabledAsset, bo.landscapeDownAsset, bo.landscapeNormalAsset, bo.landscapeSelectedAsset );
	}

	private boolean handleHyperlinkOverlay( Folio folio, HyperlinkOverlay ho )
	{
		// Single "&" evaluates all three URIs even when an earlier one fails.
		return ( handleOverlayAssetUri( folio, ho.uri ) & handleOverlayAssetUri( folio, ho.downStateAssetUri ) & handleOverlayAssetUri( folio, ho.upStateAssetUri ) );
	}

	private boolean handleWebviewOverlay( Folio folio, WebviewOverlay wo )
	{
		return handleOverlayAssetUri( folio, wo.uri );
	}

	private boolean handleMultiStateOverlay( Folio folio, MultiStateOverlay mso )
	{
		boolean theResult = true;

		// Copies the state map's values into a list; an empty map leaves the list empty and the
		// method returns true.
		List<MultiStateOverlay.State> states = new ArrayList<MultiStateOverlay.State>();
		if( !mso.states.isEmpty() )
		{
			states.addAll( mso.states.values() );
		}

		for (MultiStateOverlay.State state : states)
		{
			if( !state.portraitChildren.isEmpty() )
			{
				for (Overlay o : state.portraitChildren)
				{
					// Recursing through handleOverlays lets a child of any type, including another
					// container, be handled the same way.
					if( !handleOverlays( folio, o ) )
					{
						theResult = false;
					}
				}
			}

			if( !state.landscapeChildren.isEmpty() )
			{
				for (Overlay o : state.landscapeChildren)
				{
					if( !handleOverlays( folio, o ) )
					{
						theResult = false;
					}
				}
			}
		}

		return theResult;
	}

	private boolean handleScrollableFrameOverlay( Folio folio, ScrollableFrameOverlay sfo )
	{
		boolean theResult = true;
		if( !sfo.portraitChildren.isEmpty() )
		{
			// Children are iterated as Object and cast, so a non-Overlay element would throw
			// ClassCastException here.
			for (Object element : sfo.portraitChildren)
			{
				Overlay o = ( Overlay )element;

				if( !handleOverlays( folio, o ) )
				{
					theResult = false;
				}
			}
		}

		if( !sfo.landscapeChildren.isEmpty() )
		{
			for (Object element : sfo.landscapeChildren)
			{
				Overlay o = ( Overlay )element;

				if( !handleOverlays( folio, o ) )
				{
					theResult = false;
				}
			}
		}

		return theResult;
	}

	private boolean handleImagePanOverlay( Folio folio, ImagePanOverlay ipo )
	{
		return handleAssets( folio, ipo.portraitAsset, ipo.landscapeAsset );
	}

	private boolean handleImageSequenceOverlay( Folio folio, ImageSequenceOverlay iso )
	{
		// "&" ensures the landscape assets are attempted even if the portrait ones fail.
		return handleAssets( folio, iso.portraitAssets ) & handleAssets( folio, iso.landscapeAssets );
	}

	/**
	 * Null arrays and null entries are skipped. The result is false if any non-null asset fails;
	 * every asset is still attempted.
	 */
	private boolean handleAssets( Folio folio, Asset... assets )
	{
		boolean theResult = true;
		if( assets != null )
		{
			for (Asset a : assets)
			{
				if( a != null )
				{
					theResult = handleOverlayAssetUri( folio, a.uri ) & theResult;
				}
			}
		}

		return theResult;
	}

	/**
	 * List form of the varargs version, with the same rule: any failing non-null asset makes
	 * the result false.
	 */
	private boolean handleAssets( Folio folio, List<Asset> assets )
	{
		boolean theResult = true;
		if( assets != null )
		{
			for (Asset a : assets)
			{
				if( a != null )
				{
					theResult = handleOverlayAssetUri( folio, a.uri ) & theResult;
				}
			}
		}
		return theResult;
	}

	private boolean handleOverlayAssetUri( Folio folio, Uri uri )
	{
		boolean theResult = true;

		// Null URIs, URIs without a scheme and non-file schemes all return true without
		// downloading.
		if( uri != null && uri.getScheme() != null )
		{
			// Lower-casing lets "FILE" or "File" match as well.
			if( uri.getScheme().toLowerCase().contentEquals( "file" ) )
			{
				long size = _instantViewingUtils.backgroundDownloadAsset( folio, uri.getPath() );

				// A negative size marks a failed download; it is not added to the counter.
				if( size < 0 )
				{
					theResult = false;
				}
				else
				{
					// Adds to the same total that getBytesDownloaded returns, so a caller sees
					// these downloads as progress.
					_bytesDownloaded += size;
				}
			}
		}
		return theResult;
	}

}
