/*
 * Shows one folio for reading. The constructor fills the injected fields from the application
 * graph, and onCreate then turns the intent into a Folio. It hands that folio to the view model
 * and the navigation controller, locks the orientation, builds the HUD and folio views, and points
 * the singleton gesture listener at the new root view. A folio from the library also starts a
 * background parse, which onDestroy cancels. onDestroy also detaches the root view and tears down
 * the controllers. Touches that no view consumes are copied into raw screen coordinates and passed
 * to the gesture detector.
 */
package pl.welnelix.gdynia.android.folioview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioReaderException;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewController;
import pl.welnelix.gdynia.android.folioview.controller.FolioViewUtils;
import pl.welnelix.gdynia.android.folioview.controller.HudViewController;
import pl.welnelix.gdynia.android.folioview.controller.NavigationController;
import pl.welnelix.gdynia.android.folioview.controller.ViewControllerFactory;
import pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureDetector;
import pl.welnelix.gdynia.android.folioview.gesture.FolioViewGestureListener;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.folioview.view.FolioDrawerLayout;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.FolioParse;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.OperationFactory;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.FolioFactory;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.utils.DpsActivity;
import pl.welnelix.gdynia.android.utils.FolioDescriptorUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * The reading screen: shows one folio, with its table of contents in a drawer and the action bar
 * as a HUD that a tap shows and hides.
 * <p>
 * The folio comes from the intent: extra {@code "folioId"} names a folio of the library, extra
 * {@code "folio_dir"} (a file Uri) the root directory of one, or a folder that holds an article's
 * Folio.xml, shown as a one-article folio that the library does not list. A new intent for another
 * folio, or one with {@code "isResetActivity"}, builds the screen anew.
 * <p>
 * Touches that no view consumes go, in screen coordinates, to the folio's central gesture
 * detector, which hands them to the views under the finger.
 */
public class FolioActivity extends DpsActivity {

	/**
	 * These are package-visible keys for building the launch intent. When both an id and a dir are
	 * present, the id wins, because findFolio checks it first.
	 */
	static final String EXTRA_FOLIO_ID = "folioId";
	static final String EXTRA_FOLIO_DIR = "folio_dir";
	static final String EXTRA_IS_RESET_ACTIVITY = "isResetActivity";

	@Inject LibraryModel _libraryModel;
	@Inject FolioViewModel _folioViewModel;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject NavigationController _navController;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject FolioViewGestureDetector _gestureDetector;
	@Inject FolioViewGestureListener _gestureListener;
	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _backgroundExecutor;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject FolioFactory _folioFactory;
	@Inject FolioDescriptorUtils _folioDescriptorUtils;

	/**
	 * This is the folio resolved in onCreate. onNewIntent compares against it by identity to
	 * decide whether to rebuild the screen.
	 */
	private Folio _folio = null;
	private HudViewController _hudController = null;
	private FolioViewController _folioController = null;
	/**
	 * It is kept only so onDestroy can cancel it. It stays null for a folio read from an article
	 * folder.
	 */
	private FolioParse _folioParse = null;

	/**
	 * This runs when a confirmed tap reaches no consuming view. The null check covers the case
	 * where onCreate finished early without a folio, so no HUD controller was ever made.
	 */
	private final Runnable _toggleHud = new Runnable() {
		@Override
		public void run() {
			if (_hudController == null) {
				return;
			}
			if (_hudController.hudIsVisible()) {
				_hudController.hideHud();
			} else {
				_hudController.showHud();
			}
		}
	};

	public FolioActivity() {
		super();
		// Injection runs before any lifecycle callback, so every @Inject field is already set when
		// onCreate runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Folio folio = findFolio(getIntent());
		// An unknown id, a dir that matches nothing, or an unreadable article folder all end here.
		// The controllers then stay null, so dispatchTouchEvent, onBackPressed and onDestroy skip
		// their folio work.
		if (folio == null) {
			DpsLog.e(DpsLogCategory.ACTIVITY, "No folio to show for intent %s", getIntent());
			finish();
			return;
		}
		_folio = folio;

		// The TOC and the navigation need the current folio before any view is made.
		_folioViewModel.setCurrentFolio(folio);
		_folioViewModel.setCurrentOrientation(_folioViewUtils.getCurrentFolioOrientation(folio));
		_navController.setCurrentFolio(folio);
		// getOrientationToRequest reads the view model, so it has to follow the setters above.
		setRequestedOrientation(getOrientationToRequest());

		// The HUD asks for the action bar, which must happen before the content is set. The bar
		// lies over the content, so showing and hiding it leaves the folio's size alone.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		_hudController = _controllerFactory.createHudViewController(this, folio);
		_folioController = _controllerFactory.createFolioController(folio, this);
		setContentView(_folioController.getView());
		// The listener is a shared singleton, so from here on its gesture targets are searched in
		// this activity's views. A tap that none of them consumes toggles the HUD.
		_gestureListener.setRootView(_folioController.getView(), _toggleHud);
		_hudController.showHud();

		// A folio read from an article's folder comes parsed; the parse's end would store it.
		if (_libraryModel.getFolios().containsValue(folio)) {
			// Membership is tested by value in the library's map. A folio built by
			// readArticleFolio is never in it, so no parse starts for it.
			startFolioParse(folio);
		}
	}

	/**
	 * Another folio, or a reset of this one, builds the screen anew; the same folio is only
	 * brought to the front.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// This makes recreate below, and any later getIntent, use the new intent rather than the
		// one that first launched the activity.
		setIntent(intent);

		boolean reset = intent.getBooleanExtra(EXTRA_IS_RESET_ACTIVITY, false);
		Folio folio = findFolio(intent);
		// A library folio comes back as the same object, so reopening it only brings the screen
		// forward. A folder read by readArticleFolio yields a new object on every call, so it
		// always recreates. An intent that resolves to null and has no reset flag leaves the
		// screen as it is.
		if (reset || (folio != null && folio != _folio)) {
			recreate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Views get the event first. The folio's own gesture detector sees only what they leave.
		boolean handled = super.dispatchTouchEvent(event);
		if (!handled && _folioController != null) {
			// The detector works in screen coordinates, as the web views feed it.
			MotionEvent screenEvent = MotionEvent.obtain(event);
			screenEvent.setLocation(event.getRawX(), event.getRawY());
			handled = _gestureDetector.onTouchEvent(screenEvent);
			screenEvent.recycle();
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			_navController.gotoLibrary();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back closes the table of contents, then returns to the previous reading position if a link
	 * left one, and only then leaves the folio.
	 */
	@Override
	public void onBackPressed() {
		if (_folioController != null) {
			View view = _folioController.getView();
			// An open table-of-contents drawer on the left side takes the first back press.
			if (view instanceof FolioDrawerLayout && ((FolioDrawerLayout) view).isDrawerVisible(Gravity.LEFT)) {
				((FolioDrawerLayout) view).closeDrawers();
				return;
			}
			if (_navController.canGoToPreviousReadingPosition()) {
				_navController.goToLastSavedPosition();
				return;
			}
		}
		// Only when neither case applies does the default back handling run and leave the screen.
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The parse is cancelled before the views go, so a running parse is not left for a screen
		// that is gone.
		if (_folioParse != null) {
			_folioParse.cancel();
			_folioParse = null;
		}
		if (_folioController != null) {
			// This clears the listener only if it still points at this view. A newer FolioActivity
			// that has already set its own root view keeps it.
			_gestureListener.clearRootView(_folioController.getView());
			_hudController.stopHudTimer();
			_folioController.onDestroy();
			_folioController = null;
		}
		super.onDestroy();
	}

	/**
	 * Parses the folio's articles in the background, the article in focus first.
	 */
	private void startFolioParse(Folio folio) {
		// The parse is told the focus index of the folio's saved scroll position, so that article
		// is handled first.
		_folioParse = _operationFactory.createFolioParse(folio, folio.getScrollPosition().getFocusIndex());
		try {
			_folioParse.start(_backgroundExecutor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.e(DpsLogCategory.ACTIVITY, e, "Folio parse was already started");
		}
	}

	private Folio findFolio(Intent intent) {
		if (intent == null) {
			return null;
		}
		String folioId = intent.getStringExtra(EXTRA_FOLIO_ID);
		if (folioId != null) {
			// An id that is not in the library gives null, and onCreate then finishes.
			return _libraryModel.getFolios().get(folioId);
		}
		Uri folioDir = intent.getParcelableExtra(EXTRA_FOLIO_DIR);
		// A Uri without a path gives null, so such a value falls through to the null return.
		if (folioDir != null && folioDir.getPath() != null) {
			File root = new File(folioDir.getPath());
			for (Folio folio : _libraryModel.getFolios().values()) {
				File folioRoot = folio.getRoot();
				// Both sides are compared as absolute paths, not canonical ones. The same
				// directory reached through a link or ".." therefore does not match a library
				// folio.
				if (folioRoot != null && folioRoot.getAbsoluteFile().equals(root.getAbsoluteFile())) {
					return folio;
				}
			}
			// This is only tried when no library folio has this root.
			if (new File(root, "Folio.xml").isFile()) {
				return readArticleFolio(root);
			}
		}
		return null;
	}

	/**
	 * A folder that holds an article's Folio.xml, read as a folio of that one article; null for a
	 * Folio.xml that gives no pages, as a folio's own does.
	 */
	private Folio readArticleFolio(File root) {
		try {
			ArticleDescriptor article = _folioXmlReader.readArticleFolioXml(new FileInputStream(new File(root, "Folio.xml")), root, false);
			if (article.portraitTiles == null && article.landscapeTiles == null) {
				DpsLog.e(DpsLogCategory.ACTIVITY, "The Folio.xml of %s gives no article's pages", root);
				return null;
			}
			// It is the folio's only article, so its index is 0.
			article.index = 0;
			FolioDescriptor descriptor = new FolioDescriptor();
			descriptor.id = root.getAbsolutePath();
			descriptor.root = root;
			descriptor.magazineTitle = article.title;
			descriptor.targetDimensions = article.targetDimensions;
			descriptor.articleDescriptors.add(article);
			// Orientations are worked out from the descriptor's articles, so this must come after
			// the article is added.
			descriptor.orientation = _folioDescriptorUtils.evaluateSupportedOrientations(descriptor);
			Folio folio = _folioFactory.createFolio(descriptor);
			// The article is created and linked back to the folio here. A folio made only from the
			// descriptor would not be tied to this article.
			_folioFactory.createArticle(article, folio).associateFolio(folio);
			return folio;
		} catch (IOException | FolioReaderException e) {
			DpsLog.e(DpsLogCategory.ACTIVITY, e, "Cannot read the article folder %s", root);
			return null;
		}
	}

	private int getOrientationToRequest() {
		SupportedOrientations orientations = _folioViewModel.getOrientationToRequest();
		// LANDSCAPE_ONLY locks to either landscape direction and PORTRAIT_ONLY to either portrait
		// direction. Any other value, null included, leaves the choice to the system.
		if (orientations == SupportedOrientations.LANDSCAPE_ONLY) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		} else if (orientations == SupportedOrientations.PORTRAIT_ONLY) {
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		}
		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}
}
