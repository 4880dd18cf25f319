package pl.welnelix.gdynia.android.folioview.controller;

import java.util.List;
import java.util.Stack;

import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.model.ScrollPosition;
import pl.welnelix.gdynia.android.signal.ChangeSignalMessage;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;

public class FolioBackStackManager {
    private class ReadingPosition {
        /**
         * A new position starts at the folio beginning with no article position recorded.
         */
        public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
        public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
    }

    /**
     * Up to 26 positions are kept; when a push makes 27, the oldest is dropped.
     */
    private static final int READING_POSITION_COUNT = 26;
    /**
     * This instance marks "no article position"; goBackToLastSavedLocation checks it by identity,
     * so it must never be replaced with an equal copy.
     */
    private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);

    private Folio _folio = null;
    private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();

    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
                @Override
                public void onDispatch(ChangeSignalMessage<ScrollPosition> signalMessage) {
                    // Changes this manager makes while going back are ignored so they are not
                    // recorded as new positions.
                    if (signalMessage.getSender() != FolioBackStackManager.this) {
                        // The focus position of the folio is the article that most represents where
                        //     the reader is currently reading.  When the focus article is replaced,
                        //     the current reading position may need to be saved.
                        saveCurrentReadingPosition();
                    }
                }
            };

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
                @Override
                public void onDispatch(ChangeSignalMessage<ScrollPosition> signalMessage) {
                    if (signalMessage.getSender() != FolioBackStackManager.this) {
                        // The position in the horizontal article can change within the same article.
                        //     An horizontal article position change beyond the last saved article
                        //     position is saved as a new reading position.
                        saveCurrentReadingPosition();
                    }
                }
            };

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {
                @Override
        public void onDispatch(List<PropertyChange<Article>> signalMessage) {
            // Only the manifest load matters here; the first match is handled and the rest of the
            // list is skipped.
            for (PropertyChange<Article> change : signalMessage) {
                if (change.getPropertyName().equals("isArticleManifestLoaded")) {
                    parsedArticle(change.getChangedObject());
                    break;
                }
            }
        }
    };

    FolioViewUtils _folioViewUtils;

    /**
     * Tracks the current reading position through signals.  This information can be used by the
     * Activity in order to create a back-stack button and behavior of going back to a previous
     * reading position through the folio.
     */
    FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils
                       folioViewUtils) {
        if (folio == null) {
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
        }

        _folioViewUtils = folioViewUtils;
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
        _folio = folio;
        _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);

        // Articles already loaded are handled here because their manifest-loaded signal has
        // already fired.
        for (final Article article : _folio.getArticles()) {
            article.getChangedSignal().add(_changeHandler);
            if (article.isArticleManifestLoaded()) {
                if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                    article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
                }

                int focusIndex = _folio.getArticles().indexOf(article);
                if (focusIndex == _folio.getScrollPosition().getFocusIndex()) {
                    saveCurrentReadingPosition();
                }
            }
        }
    }

    private void parsedArticle(final Article article) {
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
        }

        int focusIndex = _folio.getArticles().indexOf(article);
        if (focusIndex == _folio.getScrollPosition().getFocusIndex()) {
            saveCurrentReadingPosition();
        }
    }

    /**
     * Pushes a ReadingPosition onto the stack, dropping the oldest one when the stack is full.
     */
    private void saveReadingPosition(ReadingPosition newPosition) {
        _readingPositions.push(newPosition);

        if (_readingPositions.size() > READING_POSITION_COUNT) {
            // Index 0 is the bottom of the Stack, so the oldest position is dropped.
            _readingPositions.remove(0);
        }

        // The signal fires only when a back target exists, so the first saved position stays
        // silent.
        if (canGoToPreviousReadingPosition()) {
            _newPositionSavedSignal.dispatch(null);
        }
    }

    /**
     * Detects when the current ScrollPosition should be saved as a new reading position.  This
     * happens when a) a new focus article is being displayed on the folio, or b) a new position in
     * the focus article is beyond the last reading position.
     */
    private void saveCurrentReadingPosition() {
        boolean posChanged = false;
        ReadingPosition lastReadingPosition;
        boolean newFolioPosition = false;

        // If no position has been saved yet, start from the current folio position.
        if (_readingPositions.isEmpty()) {
            lastReadingPosition = new ReadingPosition();
            lastReadingPosition.folioPosition = _folio.getScrollPosition();
            newFolioPosition = true;
        } else {
            lastReadingPosition = _readingPositions.peek();
        }

        ScrollPosition lastFolioPosition = lastReadingPosition.folioPosition;
        final int lastArticleIndex = lastFolioPosition.getFocusIndex();
        final int currentArticleIndex = _folio.getScrollPosition().getFocusIndex();

        // If the new folio position is in a different article than the last folio position,
        //     the new folio position should be saved.
        final ReadingPosition newPosition = new ReadingPosition();
        newPosition.folioPosition = lastFolioPosition;
        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

        // A right-binding folio still at BEGINNING records no folio move.
        if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(lastFolioPosition)) {
            //exclude right binding folios when the first article is displayed
            newFolioPosition = false;
        } else if (currentArticleIndex != lastArticleIndex) {
            //folio position changed
            newFolioPosition = true;
            // The offset is one folio width per article; for example a width of 768 at index 3
            // gives 2304.
            final int newPositionOffset = folioDimensions.width * currentArticleIndex;

            newPosition.folioPosition =
                    new ScrollPosition(newPositionOffset,
                                       currentArticleIndex,
                                       currentArticleIndex,
                                       currentArticleIndex);
        }

        Article article = _folio.getArticles().get(currentArticleIndex);
        LayoutType layoutType = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null);
        // With an unknown layout the folio change is not saved.
        if (layoutType == null){
            //nothing is saved while the layout type is unknown
            newFolioPosition = false;
        } else if (layoutType == LayoutType.HORIZONTAL) {
            final int articlePosFirstIndex = lastReadingPosition.articlePosition.getFirstIndex();
            final ScrollPosition currentPosition = article.getScrollPosition();
            final int currentFirstIndex = currentPosition.getFirstIndex();
            final int currentLastIndex = currentPosition.getLastIndex();
            if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(currentPosition)) {
                //although the scroll position changed, this should just be ignored in particular
                //cases like Right Binding
                newFolioPosition = false;
            } else if (currentFirstIndex < articlePosFirstIndex &&
                       currentLastIndex < articlePosFirstIndex) {
                final int newPositionOffset = folioDimensions.width * currentLastIndex;
                ScrollPosition pos = new ScrollPosition(newPositionOffset,
                                   currentLastIndex,
                                   currentLastIndex,
                                   currentLastIndex);
                newPosition.articlePosition = pos;
                posChanged = true;
            } else if (currentFirstIndex > articlePosFirstIndex &&
                       currentLastIndex > articlePosFirstIndex) {
                final int newPositionOffset = folioDimensions.width * currentFirstIndex;
                ScrollPosition pos = new ScrollPosition(newPositionOffset,
                                   currentFirstIndex,
                                   currentFirstIndex,
                                   currentFirstIndex);
                newPosition.articlePosition = pos;
                posChanged = true;
            } else {
                // A range that still covers the saved page keeps the current position without
                // forcing a save.
                newPosition.articlePosition = currentPosition;
            }
        }

        // If either the folio or the article position has been updated from the last
        //     recorded position, save a new reading position.
        if (newFolioPosition || posChanged) {
            saveReadingPosition(newPosition);
        }
    }

    /**
     * Moves the folio back to the last saved location and pops follow up locations.
     */
    public void goBackToLastSavedLocation() {
        if (canGoToPreviousReadingPosition()) {
            // The top entry is the current position; after it is popped, the next one is the
            // target.
            _readingPositions.pop();

            final ReadingPosition previousReadingPosition = _readingPositions.peek();

            // The article is scrolled only when a position was recorded for it; the article
            // position is restored before the folio moves.
            if (previousReadingPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
                Article article =
                        _folio.getArticles().get(previousReadingPosition.folioPosition.getFocusIndex());

                // Passing this as sender makes the handlers above ignore the resulting change
                // signals.
                article.setScrollPosition(previousReadingPosition.articlePosition, this, true);
            }

            _folio.setScrollPosition(previousReadingPosition.folioPosition, this, true);

            _navigatedBackSignal.dispatch(null);
        }
    }

    /**
     * Validates that at least two positions are saved, since the top one is the current position.
     * In other words, this can be used to enable the "Go back" button in the application.
     */
    public boolean canGoToPreviousReadingPosition() {
        // One entry is only the current position, so at least two are needed to go back.
        return _readingPositions.size() >= 2;
    }

    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }
}
