package pl.welnelix.gdynia.android.library;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.library.preview.FolioPreviewProvider;

/**
 *
 * A factory class which creates {@link PreviewCachingStrategy}s for the Library's {@link CoverGridView}.
 *
 */
@Singleton
public class PreviewCachingStrategyFactory {

    @Inject
    FolioPreviewProvider _folioPreviewProvider;

    @Inject
    public PreviewCachingStrategyFactory() {

    }

    /**
     * Each call builds a new strategy bound to the given grid, sharing the singleton preview
     * provider.
     */
    public PreviewCachingStrategy create(CoverGridView coverGridView) {
        return new PreviewCachingStrategy(coverGridView, _folioPreviewProvider);
    }
}
