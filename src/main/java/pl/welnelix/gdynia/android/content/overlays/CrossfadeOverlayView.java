/*
 * Pairs a crossfade view, built from three content views with a content type and an animation time
 * in milliseconds, with the article and overlay data it shows, so it can be handled as an overlay
 * view.
 */
package pl.welnelix.gdynia.android.content.overlays;

import android.content.Context;

import pl.welnelix.gdynia.android.content.CrossfadeView;
import pl.welnelix.gdynia.android.content.IContent;
import pl.welnelix.gdynia.android.content.LoadPriority;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final Article _article;
    private final Overlay _overlay;

    /**
     * The content views, signals and timing all go to the parent class; this class only keeps the
     * article and overlay to return from the accessors.
     */
    public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType, IContent firstView, IContent secondView, IContent thirdView, SignalFactory signalFactory, Article article, Overlay data, int animationTimeInMs) {
        super(context, contentType, firstView, secondView, thirdView, signalFactory, animationTimeInMs);
        _article = article;
        _overlay = data;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
