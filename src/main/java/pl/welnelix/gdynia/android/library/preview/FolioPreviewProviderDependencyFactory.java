/*
 * Singleton factory that builds the pieces FolioPreviewProvider works with: a memory cache, a disk
 * cache, a remote preview provider and preview prefetchers. Dagger sets the six constructor
 * dependencies first and _helper afterwards by field injection. Each create method returns a new
 * instance. FolioPreviewProvider calls the three cache and provider methods once in its
 * constructor and createPreviewPrefetcher on every prefetcher reset.
 */
package pl.welnelix.gdynia.android.library.preview;

import android.content.Context;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.distribution.DistributionService;
import pl.welnelix.gdynia.android.image.BitmapFactory;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;

@Singleton
public class FolioPreviewProviderDependencyFactory
{
    /**
     * Null until field injection runs after the constructor; createDiskCache must not be called
     * before then.
     */
    @Inject
    ApplicationOpenHelper   _helper;

    private final SignalFactory     _signalFactory;
    private final BackgroundExecutor        _executor;
    private final FileUtils                 _fileUtils;
    private final BitmapFactory             _bitmapFactory;
    private final StreamFactory             _streamFactory;
    private final DistributionService       _distributionService;

    @Inject
    public FolioPreviewProviderDependencyFactory ( final SignalFactory signalFactory ,
                                                   final BackgroundExecutor executor ,
                                                   final FileUtils fileUtils ,
                                                   final BitmapFactory bitmapFactory ,
                                                   final StreamFactory streamFactory ,
                                                   final DistributionService distributionService
    )
    {
        this._signalFactory = signalFactory;
        this._executor = executor;
        this._fileUtils = fileUtils;
        this._bitmapFactory = bitmapFactory;
        this._streamFactory = streamFactory;
        this._distributionService = distributionService;
    }

    /**
     * Context.getDir creates the directory if it does not exist; MODE_PRIVATE limits it to this
     * app. Needs MainApplication's context to be available.
     */
    private static File getCacheDirectory ()
    {
        return MainApplication.getAppContext().getDir( "FolioPreviewProviderCache" , Context.MODE_PRIVATE );
    }

    public PreviewCache createDiskCache ()
    {
        // Each call builds a new DiskPreviewCache and RecordManager over the same directory and
        // _helper.
        return new DiskPreviewCache( getCacheDirectory(), new DiskPreviewCache.RecordManager( _helper ) , _fileUtils , _streamFactory , _bitmapFactory , _executor );
    }

    public PreviewCache createMemoryCache ()
    {
        return new MemoryPreviewCache();
    }

    public PreviewProvider createRemotePreviewProvider ()
    {
        return new RemotePreviewProvider( _distributionService , _bitmapFactory );
    }

    /**
     * Adds this factory's signal factory and executor to the caller's arguments and builds a new
     * prefetcher.
     */
    public PreviewPrefetcher createPreviewPrefetcher ( final PreviewCache cache,
                                                              final FolioPreviewProvider folioPreviewProvider,
                                                              final PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                                                              final int portraitWidth,
                                                              final int landscapeWidth,
                                                              final List<Folio> folios,
                                                              final Orientation highPriorityOrientation )
    {
        return new PreviewPrefetcher( cache , folioPreviewProvider , priorityGenerator , portraitWidth , landscapeWidth, folios, highPriorityOrientation , _signalFactory , _executor);
    }
}
