/*
 * Bridges native library operations to the script-side 'transactionManager' object. Script "add"
 * actions create an operation through the factory, and "call" actions start, pause, resume, cancel
 * or suspend it. Signal handlers push state, step, progress and error updates back as JSON. Live
 * operations are tracked by transaction id in _allOperations, which registerSignalHandler fills
 * and operationComplete empties. The handler fields stay null until init runs from onActivate, so
 * activation has to come before any operation is registered.
 */
package pl.welnelix.gdynia.android.jsapi;

import android.app.Activity;

import com.google.common.base.Strings;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.ViewerException;
import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.auth.AuthenticationProvider;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.entitlement.exceptions.EntitlementException;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.library.operation.BaseFolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioArchive;
import pl.welnelix.gdynia.android.library.operation.FolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioDownloadProgress;
import pl.welnelix.gdynia.android.library.operation.FolioPurchase;
import pl.welnelix.gdynia.android.library.operation.FolioUpdate;
import pl.welnelix.gdynia.android.library.operation.GetFolioInfo;
import pl.welnelix.gdynia.android.library.operation.LibraryUpdate;
import pl.welnelix.gdynia.android.library.operation.LoadPreview;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.OperationFactory;
import pl.welnelix.gdynia.android.library.operation.OperationManager;
import pl.welnelix.gdynia.android.library.operation.OperationOwner;
import pl.welnelix.gdynia.android.library.operation.OperationState;
import pl.welnelix.gdynia.android.library.operation.ViewFolio;
import pl.welnelix.gdynia.android.library.operation.exceptions.DistributionException;
import pl.welnelix.gdynia.android.library.operation.exceptions.FolioDownloadException;
import pl.welnelix.gdynia.android.library.operation.exceptions.ManifestRetrievalFailedException;
import pl.welnelix.gdynia.android.library.operation.exceptions.MetadataRetrievalFailedException;
import pl.welnelix.gdynia.android.library.operation.exceptions.NetworkUnavailableException;
import pl.welnelix.gdynia.android.library.operation.exceptions.OperationException;
import pl.welnelix.gdynia.android.library.operation.exceptions.PartDownloadException;
import pl.welnelix.gdynia.android.library.operation.exceptions.PurchasingException;
import pl.welnelix.gdynia.android.library.operation.exceptions.SectionDownloadException;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.Orientation;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * Implements the JsAPI for 'transactionManager'.
 */
@Singleton
public class TransactionApi extends JsApiService
{
	/**
	 * Constructs a new instance of the Transaction API.
	 */
	@Inject
	public TransactionApi()
	{
	}

	/**
	 * The returned name is the root of every path this service writes to, and call() expects
	 * action paths that begin with this name followed by ._allTransactions['.
	 */
	@Override
	public String getName()
	{
		return "transactionManager";
	}

	@Override
	public JSONObject onActivate()
	{
		// Runs before the base activation so the handler fields are set by the time the base class
		// continues.
		init();
		return super.onActivate();
	}

	/**
	 * Plain operations and downloads share the same removal and state-change logic. Downloads need
	 * their own handler fields because their signals carry FolioDownloadProgress, and they also
	 * get a progress handler.
	 */
	private void init()
	{
		_operationRemovedHandler = new Signal.Handler<Operation<Void>>()
		{
			@Override
			public void onDispatch(Operation<Void> hValue)
			{
				onOperationRemove(hValue);
			}
		};

		_operationStateChangeHandler = new Signal.Handler<Operation<Void>>()
		{
			@Override
			public void onDispatch(Operation<Void> hValue)
			{
				onOperationStateChange(hValue);
			}
		};

		_downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> hValue)
			{
				// A download's removed signal goes through the same removal path as any other
				// operation.
				onOperationRemove(hValue);
			}
		};

		_downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> hValue)
			{
				onOperationStateChange(hValue);
			}
		};

		// One instance of this handler is added to every download, so its state is shared by all
		// of them.
		_downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{
			// Holds the last per-mille value sent from whichever download reported most recently;
			// -1 makes the first report always send.
			private int _lastProgress = -1;

			@Override
			public void onDispatch(Operation<FolioDownloadProgress> hValue)
			{
				try
				{
					FolioDownloadProgress progress = hValue.getProgress();
					// Progress in tenths of a percent, e.g. 512 of 2048 bytes gives 250. Messages
					// go out only when this value changes, so progress must move by at least 0.1%
					// between updates.
					int currProgress = (int) (progress.getBytesDownloaded() * 1000.0 / progress.getTotalBytes());
					if (currProgress != _lastProgress)
					{
						_lastProgress = currProgress;
						// update transaction progress update
						JSONObject message = new JSONObject();
						message.put(STEP_PROP, getDownloadStep(hValue));
						// The value sent is a float percent, so the 250 in the example above goes
						// out as 25.0.
						message.put(PROGRESS_PROP, normalizeProgress(progress));
						sendTransactionUpdate(message, hValue);
					}
				}
				catch (JSONException e)
				{
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};
	}

	@Override
	protected JSONObject getInitJson()
	{
		// Builds {"path": name, "update": {"_allTransactions": [...]}}, or returns null if any
		// JSON step fails.
		JSONObject result = null;
		try
		{
			result = new JSONObject();
			result.put("path", getName());

			JSONObject updateObject = new JSONObject();
			JSONArray transactions = new JSONArray();
			// Operations already running when the script connects are reported to it and also
			// registered, so their later signals reach the script.
			for (Operation<?> hOperation : _operationManager.getCurrentOperations().values())
			{
				OperationOwner owner = hOperation.getOwner();
				// Operations whose owner is not a Folio are neither reported nor registered.
				if (owner != null && owner instanceof Folio)
				{
					Folio folio = (Folio) owner;
					JSONObject transaction = getOperationPropsJSON(hOperation);
					transaction.put("id", hOperation.getId());
					transaction.put("folio", folio.getId());
					// getOperationType gives an empty string when the class matches none of its
					// checks.
					transaction.put("type", getOperationType(hOperation));
					transactions.put(transaction);
					registerSignalHandler(hOperation.getId(), hOperation);

				}
			}

			updateObject.put(ALL_TRANSACTIONS, transactions);
			result.put(UPDATE_PROP, updateObject);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			result = null;
		}

		return result;
	}

	@Override
	protected void add(JsApiAction hAction)
	{
		// A missing "type" or "id" throws JSONException, which is only logged, and in that case no
		// remove signal is sent.
		try
		{
			Operation<?> pOperation = null;
			String type = hAction.data.getString("type");
			String id = hAction.data.getString("id");
			// optString returns an empty string when "folio" is absent, so no lookup is done.
			String folioId = hAction.data.optString("folio");

			JSONObject pTransaction = hAction.data;
			Folio pFolio = null;

			if (!Strings.isNullOrEmpty(folioId))
			{
				// pFolio stays null when the id is not in the library map, and every folio-based
				// branch below then creates nothing.
				pFolio = (Folio) _libraryModel.getFolios().get(folioId);
			}

			// The library-wide types below (library update, sign-in, sign-out, folio info) need
			// the library model to have no current state-changing operation. The folio types that
			// change state need isNewStateChangingOperationAllowed, while preview and view only
			// need the folio to exist.
			if (type.equals("LibraryUpdateTransaction"))
			{
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					pOperation = _libraryOperationFactory.createUpdate(id, _libraryModel);
				}
			}
			else if (type.equals("PreviewImageTransaction"))
			{
				if (pFolio != null)
				{
					// When these keys are absent, the defaults are false (landscape) and 0 for
					// both sizes.
					boolean isPortrait = hAction.data.optBoolean("isPortrait");
					int width = hAction.data.optInt("width");
					int height = hAction.data.optInt("height");
					Orientation orientation = isPortrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
					pOperation = _libraryOperationFactory.createLoadPreview(id, pFolio, orientation, width, height);
				}
			}
			else if (type.equals("DownloadTransaction"))
			{
				if (pFolio != null && pFolio.isNewStateChangingOperationAllowed())
				{
					pOperation = _libraryOperationFactory.createFolioDownload(id, pFolio);
				}
			}
			else if (type.equals("ViewTransaction"))
			{
				if (pFolio != null)
				{
					pOperation = _libraryOperationFactory.createViewFolio(id, pFolio);
				}
			}
			else if (type.equals("UpdateTransaction"))
			{
				if (pFolio != null && pFolio.isNewStateChangingOperationAllowed())
				{
					pOperation = _libraryOperationFactory.createFolioUpdate(id, pFolio);
				}
			}
			else if (type.equals("ArchiveTransaction"))
			{
				if (pFolio != null && pFolio.isNewStateChangingOperationAllowed())
				{
					pOperation = _libraryOperationFactory.createFolioArchive(id, pFolio);
				}
			}
			else if (type.equals("PurchaseTransaction"))
			{
				if (pFolio != null && pFolio.isNewStateChangingOperationAllowed())
				{
					// A purchase is created only while a LibraryActivity is the current activity;
					// otherwise the transaction is rejected through the remove signal.
					Activity currentActivity = MainApplication.getCurrentActivity();
					if (currentActivity instanceof LibraryActivity)
					{
						LibraryActivity libActivity = (LibraryActivity) currentActivity;
						pOperation = _libraryOperationFactory.createFolioPurchase(id, pFolio, libActivity);
					}
				}
			}
			else if (type.equals("UserSigninTransaction"))
			{
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					// Missing credentials arrive as empty strings rather than null.
					String username = hAction.data.optString("username");
					String password = hAction.data.optString("password");
					String token = hAction.data.optString("token");
					pOperation = _libraryOperationFactory.createSignIn(id, username, password, token);
				}
			}
			else if (type.equals("UserSignoutTransaction"))
			{
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					pOperation = _libraryOperationFactory.createSignOut(id);
				}
			}
			else if (type.equals("FolioInfoTransaction"))
			{
				if (_libraryModel.getCurrentStateChangingOperation() == null)
				{
					String ppid = hAction.data.optString("productId");
					pOperation = _libraryOperationFactory.createGetFolioInfo(id, ppid, _libraryModel);
				}
			}
			else
			{
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
			}

			// The operation is only created here and is not started; the script has to send a
			// "start" call. Registering first broadcasts the add to the other mediators before the
			// first property update is sent.
			if (pOperation != null)
			{
				registerOperation(id, pOperation, pTransaction);
				sendOperationProperties(pOperation);
			}
			else
			{
				// Tells the script to drop the transaction, whether the type was unknown or its
				// precondition failed.
				sendRemoveSignal(id);
			}

		}
		catch (JSONException exception)
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, exception, "Method not found on add action");
		}
	}

	@Override
	protected void call(JsApiAction hAction)
	{
		try
		{
			// The id sits between the fixed prefix and the closing "']". For
			// "transactionManager._allTransactions['abc-1']", idStart is 37 and idEnd is 42, which
			// gives "abc-1".
			int idStart = "transactionManager._allTransactions['".length();
			int idEnd = hAction.path.length() - "']".length();
			String id = hAction.path.substring(idStart, idEnd);
			// Null when the id was never registered or its operation has already completed.
			Operation<?> currOperation = _allOperations.get(id);
			String method = hAction.data.getString("method");

			if (currOperation != null && method != null)
			{
				if (method.equals(START_METHOD))
				{
					try
					{
						// All operations run on the one injected background executor.
						currOperation.start(_executor);
					}
					catch (Operation.DoubleStartException e)
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
					}
				}
				else if (method.equals(PAUSE_METHOD))
				{
					// pause, resume, cancel and suspend report refusal by returning false, which
					// is only logged.
					if (!currOperation.pause())
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =" + "%s", id);
					}
				}
				else if (method.equals(RESUME_METHOD))
				{
					if (!currOperation.resume())
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =" + "%s", id);
					}
				}
				else if (method.equals(CANCEL_METHOD))
				{
					if (!currOperation.cancel())
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =" + "%s", id);
					}
				}
				else if (method.equals(SUSPEND_METHOD))
				{
					if (!currOperation.suspend())
					{
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =" + "%s", id);
					}
				}
			}
			else
			{
				// This warning covers only an unknown id; an unrecognized method on a known
				// operation matches no branch and is ignored without a log entry.
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
			}
		}
		catch (JSONException exception)
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, exception, "Method not found on call action");
		}
	}

	/**
	 * Records the operation under its id, replacing any earlier entry with the same id. A download
	 * gets three handlers; any other operation gets two. The raw casts are needed because the
	 * generic handlers are typed for Operation<Void>.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void registerSignalHandler(String id, Operation<?> operation)
	{
		_allOperations.put(id, operation);

		if (operation instanceof BaseFolioDownload)
		{
			BaseFolioDownload download = (BaseFolioDownload) operation;
			download.getRemovedSignal().add(_downloadCompleteHandler);
			download.getStateChangeSignal().add(_downloadStateChangeHandler);
			download.getProgressSignal().add(_downloadProgressHandler);
		}
		else
		{
			operation.getRemovedSignal().add((Signal.Handler) _operationRemovedHandler);
			operation.getStateChangeSignal().add((Signal.Handler) _operationStateChangeHandler);
		}
	}

	/**
	 * With a null transaction the operation is only tracked, and the other mediators are not told
	 * about it.
	 */
	protected void registerOperation(String id, Operation<?> pOperation, JSONObject transaction) throws JSONException
	{
		registerSignalHandler(id, pOperation);
		if (transaction != null)
		{
			sendTransactionAdd(transaction);
		}
	}

	private void sendOperationProperties(Operation<?> pOperation)
	{
		try
		{
			// Sends the operation's full initial state as one update.
			JSONObject message = getOperationPropsJSON(pOperation);
			sendTransactionUpdate(message, pOperation);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * Returns an empty object for a null operation. If a put fails, the object is returned with
	 * whatever keys were already added.
	 */
	private JSONObject getOperationPropsJSON(Operation<?> pOperation)
	{
		JSONObject message = new JSONObject();

		if (pOperation != null)
		{
			try
			{
				message.put(IS_CANCELABLE_PROP, pOperation.isCancelable());
				message.put(IS_PAUSABLE_PROP, pOperation.isPausable());
				message.put(IS_DETERMINATE_PROP, pOperation.isDeterminate());
				message.put(STATE_PROP, getOperationState(pOperation));

				if (pOperation instanceof BaseFolioDownload)
				{
					BaseFolioDownload hDownload = (BaseFolioDownload) pOperation;
					// Downloads also carry their current step and percent progress.
					FolioDownloadProgress progress = (FolioDownloadProgress) pOperation.getProgress();
					message.put(STEP_PROP, getDownloadStep(hDownload));
					message.put(PROGRESS_PROP, normalizeProgress(progress));
				}
			}
			catch (JSONException e)
			{
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}

		return message;
	}

	private void operationComplete(Operation<?> pOperation)
	{
		// The entry is dropped before any message is sent, so later "call" actions for this id
		// find nothing.
		_allOperations.remove(pOperation.getId());
		try
		{
			Throwable hThrowable = pOperation.getThrowable();
			// An error update goes out before the remove signal, so the script sees the error code
			// while the transaction still exists.
			if (hThrowable != null)
			{
				JSONObject errorObject = new JSONObject();
				if (hThrowable instanceof ViewerException)
				{
					// ViewerException subtypes get specific codes; any other throwable gets a
					// generic code.
					errorObject.put(CODE_PROP, getErrorCode((ViewerException) hThrowable));
				} 
				else 
				{
					errorObject.put(CODE_PROP, getGenericErrorCode(hThrowable));
				}

				JSONObject message = new JSONObject();
				message.put(ERROR_PROP, errorObject);
				sendTransactionUpdate(message, pOperation);
			}
			// Sent whether or not the operation failed.
			sendRemoveSignal(pOperation.getId());
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	private void sendRemoveSignal(String id)
	{
		try
		{
			JSONObject message = new JSONObject();
			// The script receives {"remove": id} at the _allTransactions path.
			message.put(REMOVE_PROP, id);
			sendUpdate(message, ALL_TRANSACTIONS);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	private void onOperationStateChange(Operation<?> pOperation)
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", pOperation.getState());

		try
		{
			JSONObject message = new JSONObject();
			// Every state change sends the numeric state code. Previews add the image path,
			// downloads add their step, and a completed folio-info operation with a folio adds a
			// one-element "folios" array.
			message.put(STATE_PROP, getOperationState(pOperation));

			if (pOperation instanceof LoadPreview)
			{
				LoadPreview loadPrev = (LoadPreview) pOperation;
				String imageURL = loadPrev.getPreviewImagePath();
				message.put(PREVIEW_IMAGE_URL_PROP, imageURL);

			}
			else if (pOperation instanceof BaseFolioDownload)
			{
				message.put(STEP_PROP, getDownloadStep((BaseFolioDownload) pOperation));
			}
			else if (pOperation instanceof GetFolioInfo && pOperation.getState().equals(OperationState.COMPLETED) && ((GetFolioInfo) pOperation).getFolio() != null)
			{
				JSONArray folios = new JSONArray();
				Folio folio = ((GetFolioInfo) pOperation).getFolio();
				folios.put(folio.getId());
				message.put("folios", folios);
			}

			sendTransactionUpdate(message, pOperation);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void onOperationRemove(Operation<?> pOperation)
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", pOperation.getId());

		if (pOperation instanceof BaseFolioDownload)
		{
			// A FAILED operation whose failure is not terminal keeps its handlers attached, so its
			// later signals are still handled here. Any other removal detaches all of them.
			if (pOperation.getState() != OperationState.FAILED || pOperation.isFailureTerminal())
			{
				pOperation.getRemovedSignal().remove((Signal.Handler) _downloadCompleteHandler);
				pOperation.getProgressSignal().remove((Signal.Handler) _downloadProgressHandler);
				pOperation.getStateChangeSignal().remove((Signal.Handler) _downloadStateChangeHandler);
			}
		}
		else
		{
			if (pOperation.getState() != OperationState.FAILED || pOperation.isFailureTerminal())
			{
				pOperation.getRemovedSignal().remove((Signal.Handler) _operationRemovedHandler);
				pOperation.getStateChangeSignal().remove((Signal.Handler) _operationStateChangeHandler);
			}
		}

		// Runs for every removal, terminal or not.
		operationComplete(pOperation);
	}

	private float normalizeProgress(FolioDownloadProgress progress)
	{
		// Percent as a float, e.g. 750 of 1000 bytes gives 75.0. Floating division means a total
		// of 0 gives NaN or Infinity rather than an exception.
		double total = progress.getTotalBytes();
		return (float) (progress.getBytesDownloaded() / total * 100.0);
	}

	private int getOperationState(Operation<?> pOperation)
	{

		// Maps native states to the codes the script expects: INITIALIZED 0, PAUSED 100, ACTIVE
		// 200, COMPLETED 400, CANCELLED and SUSPENDED -1. Any state not listed falls through to 0.
		OperationState state = pOperation.getState();
		int hasWebviewState = 0;
		if (state == OperationState.INITIALIZED)
		{
			hasWebviewState = 0; // Not Started
		}
		else if (state == OperationState.PAUSED)
		{
			hasWebviewState = 100; // PAUSED
		}
		else if (state == OperationState.ACTIVE)
		{
			hasWebviewState = 200; // Started
		}
		else if (state == OperationState.COMPLETED)
		{
			hasWebviewState = 400; // COMPLETED
		}
		else if (state == OperationState.FAILED)
		{
			// A failed download is reported with the paused code, while other failed operations
			// report -100.
			hasWebviewState = pOperation instanceof BaseFolioDownload ? 100 : -100; // PAUSED
																					// :
																					// ERROR
		}
		else if (state == OperationState.CANCELLED)
		{
			hasWebviewState = -1; // ERROR
		}
		else if (state == OperationState.SUSPENDED)
		{
			hasWebviewState = -1; // ERROR
		}

		return hasWebviewState;
	}

	private int getDownloadStep(Operation<FolioDownloadProgress> pOperation)
	{
		// 0 : Preparing
		// 1 : Downloading
		// 2 : Validating/Processing
		FolioDownloadProgress progress = pOperation.getProgress();
		FolioDownloadProgress.State progState = progress.getState();

		// Uses enum declaration order: states before DOWNLOADING give 0, DOWNLOADING gives 1, and
		// later states give 2. Reordering the enum changes the steps the script receives.
		return progState.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal() ? 0 : progState.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal() ? 2 : 1;
	}

	private String getOperationType(Operation<?> hOperation)
	{
		// The first matching check wins.
		return hOperation instanceof FolioDownload ? "DownloadTransaction"
				: hOperation instanceof FolioUpdate ? "UpdateTransaction"
						: hOperation instanceof LoadPreview ? "PreviewImageTransaction"
								: hOperation instanceof LibraryUpdate ? "LibraryUpdateTransaction"
										: hOperation instanceof ViewFolio ? "ViewTransaction"
												: hOperation instanceof FolioArchive ? "ArchiveTransaction"
														: hOperation instanceof FolioPurchase ? "PurchaseTransaction"
																: hOperation instanceof GetFolioInfo ? "FolioInfoTransaction" : "";
	}
	
	private int getGenericErrorCode(Throwable tr)
	{
		// UnknownHostException gets -100, the same code getErrorCode gives
		// NetworkUnavailableException; anything else gets -900.
		int errorCode = -900;
		if (tr instanceof UnknownHostException)
		{
			errorCode = -100;
		}
		return errorCode;
	}

	private int getErrorCode(ViewerException exception)
	{
		// Codes not set in a branch below keep the default of -150, as INVALID_TICKET,
		// ENTITLEMENT_VERIFICATION_FAILED and INVALID_CREDENTIALS do.
		int errorCode = -150;
		ViewerExceptionCode exceptionCode;
		if (exception instanceof DistributionException)
		{
			if ((exceptionCode = exception.getErrorCode()) != ViewerExceptionCode.INVALID_TICKET)
			{
				// BAD_RESPONSE and UNEXPECTED_CONTENT_TYPE map to -510; any other distribution
				// code maps to -110.
				errorCode = (exceptionCode == ViewerExceptionCode.BAD_RESPONSE || exceptionCode == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE) ? -510 : -110;
			}
		}
		else if (exception instanceof FolioDownloadException)
		{
			exceptionCode = exception.getErrorCode();
			switch (exceptionCode)
			{
				case ENTITLEMENT_VERIFICATION_FAILED:
					// keeps the default error code
					break;
				case APP_VERSION_NOT_SUPPORTED:
				case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
					errorCode = -400;
					break;
				case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
				case SD_FILESYSTEM_ERROR:
				case EXTERNAL_STORAGE_ERROR:
					errorCode = -500;
					break;
				case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
					errorCode = -100;
					break;
				case DOWNLOAD_VERIFICATION_FAILED:
					errorCode = -300;
					break;
				default:
					errorCode = -900;
					break;
			}
		}
		else if (exception instanceof EntitlementException)
		{
			exceptionCode = exception.getErrorCode();
			switch (exceptionCode)
			{
				case INVALID_CREDENTIALS:
					// keeps the default error code
					break;
					
				default:
					errorCode = -900;
					break;
			}
		}
		else
		{
			// The checks run in order and the first match wins: manifest or metadata failures
			// -510, network -100, OperationException -900, purchasing -210, section or part
			// downloads -510, anything else -900.
			errorCode = exception instanceof ManifestRetrievalFailedException ? -510 : (exception instanceof MetadataRetrievalFailedException ? -510 : (exception instanceof NetworkUnavailableException ? -100 : (exception instanceof OperationException ? -900 : (exception instanceof PurchasingException ? -210 : (exception instanceof SectionDownloadException ? -510 : (exception instanceof PartDownloadException ? -510
					: -900))))));

		}
		return errorCode;
	}

	private void sendTransactionUpdate(JSONObject message, Operation<?> pOperation) throws JSONException
	{
		// The message is wrapped as {"update": message} and sent to _allTransactions['id'], e.g.
		// _allTransactions['abc-1'].
		JSONObject updateObject = new JSONObject();
		updateObject.put(UPDATE_PROP, message);
		sendUpdate(updateObject, ALL_TRANSACTIONS + "['" + pOperation.getId() + "']");
	}

	private void sendTransactionAdd(JSONObject message) throws JSONException
	{
		// Nothing is sent while the service is inactive.
		if (_active)
		{
			JSONArray updateMessageArray = new JSONArray();
			updateMessageArray.put(message);

			String messageMediatorId = null;
			String id = message.getString("id");
			// Script-created ids start with the sending mediator's id before the first '-'. For
			// "m2-17" the prefix is "m2", and the mediator with that id is skipped because it
			// created the transaction. An id with no '-' uses the whole id as the prefix. Ids
			// starting with "Native-" go to every mediator.
			if (!id.startsWith("Native-"))
			{
				String[] ids = id.split("-");
				if (ids != null && ids.length > 0)
				{
					messageMediatorId = ids[0];
				}
			}

			for (JsApiMediator hMediator : _mediators)
			{
				DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s", messageMediatorId != null ? messageMediatorId
						: "null", hMediator.getId());

				if (messageMediatorId != null && messageMediatorId.equals(hMediator.getId()))
				{
					continue;
				}

				JSONObject updateObject = new JSONObject();
				updateObject.put(ADD_PROP, updateMessageArray);
				hMediator.sendJsonUpdate(updateObject, getName() + "." + ALL_TRANSACTIONS);

			}
		}
	}

	/**
	 * These package-visible fields are assigned by TransactionApi$$InjectAdapter.injectMembers
	 * after construction.
	 */
	@Inject
	BackgroundExecutor _executor;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	AuthenticationProvider _authenticationProvider;

	@Inject
	OperationManager _operationManager;

	@Inject
	OperationFactory _libraryOperationFactory;
	/**
	 * These fields stay null until init creates them on activation.
	 */
	private Signal.Handler<Operation<Void>> _operationRemovedHandler;
	private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;

	/**
	 * Keyed by transaction id. call() looks operations up here, and operationComplete removes
	 * them.
	 */
	protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();

	// Constants for method names
	private static final String START_METHOD = "start";
	/**
	 * These must match the "method" strings the script sends in call actions.
	 */
	private static final String CANCEL_METHOD = "cancel";
	private static final String PAUSE_METHOD = "pause";
	private static final String RESUME_METHOD = "resume";
	private static final String SUSPEND_METHOD = "suspend";

	// Constants for notifications
	private static final String ALL_TRANSACTIONS = "_allTransactions";
	/**
	 * Key and path names used in the JSON exchanged with the script.
	 */
	private static final String PREVIEW_IMAGE_URL_PROP = "previewImageURL";
	private static final String STATE_PROP = "state";
	private static final String STEP_PROP = "step";
	private static final String REMOVE_PROP = "remove";
	private static final String PROGRESS_PROP = "progress";
	private static final String UPDATE_PROP = "update";
	private static final String ERROR_PROP = "error";
	private static final String CODE_PROP = "code";
	private static final String ADD_PROP = "add";
	private static final String IS_PAUSABLE_PROP = "isPausable";
	private static final String IS_CANCELABLE_PROP = "isCancelable";
	private static final String IS_DETERMINATE_PROP = "isDeterminate";
}
