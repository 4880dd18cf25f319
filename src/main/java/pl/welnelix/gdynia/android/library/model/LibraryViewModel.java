package pl.welnelix.gdynia.android.library.model;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.configuration.SettingsService;
import pl.welnelix.gdynia.android.library.operation.FolioArchive;
import pl.welnelix.gdynia.android.library.operation.FolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioDownloadProgress;
import pl.welnelix.gdynia.android.library.operation.LibraryUpdate;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.OperationManager;
import pl.welnelix.gdynia.android.library.operation.SignOut;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.SignalFactory;
import pl.welnelix.gdynia.android.utils.RenditionUtils;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;

/**
 * This class prepares data for display in the library view.
 *
 */
@Singleton
public class LibraryViewModel {
    @Inject
    LibraryModel _libraryModel;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    RenditionUtils _renditionUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    OperationManager _operationManager;

    private final SignalFactory.SignalImpl<Void> _changedSignal;
    private List<Folio> _displayableFolios = null;
    private String _filterConstraint = null;

    /**
     * Initialize a new instance.
     * @param signalFactory Factory used to create the changed signal.
     * @param libraryModel Model whose changes are watched.
     */
    @Inject
    public LibraryViewModel(final SignalFactory signalFactory, final LibraryModel libraryModel) {
        // Field injection runs before anything else because the lines below read
        // _operationManager, which is only set by this call; moving it later would leave that
        // field null here.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The add handler is registered before the changed signal exists, so it must not touch
        // _changedSignal.
        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
        _changedSignal = signalFactory.createSignal();
        // The constructor's libraryModel parameter is watched for changes, while refreshes read
        // the injected _libraryModel field; the two are requested separately.
        libraryModel.getChangedSignal().add(_changeHandler);
    }

    /**
     * Gets a {@link Signal} that is dispatched when the viewModel changes.
     * @return The {@link Signal} that is dispatched when the viewModel changes.
     */
    public SignalFactory.SignalImpl<Void> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Kicks off a basic refresh of component folios on a background thread.
     * These are made "displayable" or not depending on whether there is an active filter, and
     * on their viewability, price and entitlement.
     */
    public void updateDisplayableFoliosAsync() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                updateDisplayableFolios();
            }
        });
    }

    /**
     * Refreshes list of component folios to be displayed. These are made "displayable"
     * or not depending on whether there is an active filter, and
     * on their viewability, price and entitlement.
     */
    public void updateDisplayableFolios() {
        String constraint = getFilterConstraint();

        // A copy of the model's folios is filtered, so removing entries never alters the model
        // itself.
        final List<Folio> displayableFolios = new ArrayList<Folio>(_libraryModel.getFolios().values());

        for (Iterator<Folio> iterator = displayableFolios.iterator(); iterator.hasNext();) {
            Folio folio = iterator.next();
            // Under the content viewer setting only free or viewable folios survive; otherwise a
            // pending state-changing operation, an entitlement type or a price also keeps a folio
            // listed.
            if (_settingsService.isAdobeContentViewer()) {
                if ((folio.isFree() || folio.isViewable()) && (folioMatchesConstraint(folio, constraint))) {
                    continue;
                }
                else {
                    iterator.remove();
                }
            }
            else if (((folio.isViewable())
                        || (folio.getCurrentStateChangingOperation() != null)
                        || folio.isFree()
                            || Strings.isNullOrEmpty(folio.getEntitlementType()) == false
                            || Strings.isNullOrEmpty(folio.getPrice()) == false)
                            && (folioMatchesConstraint(folio, constraint))) {
                continue;
            }
            else {
                iterator.remove();
            }
        }

        Collections.sort(displayableFolios, _folioComparator);

        // The changed signal fires only when the sorted list differs from the previous one, so a
        // refresh that changes nothing raises no update. The first refresh always dispatches,
        // because the stored list starts as null.
        if (displayableFolios.equals(_displayableFolios) == false) {
            _displayableFolios = displayableFolios;
            _changedSignal.dispatch(null);
        }
    }

    /**
     * Gets the current list of {@link Folio}s ready for display in views.
     * @return The current list of {@link Folio}s ready for display in views.
     */
    public List<Folio> getDisplayableFolios() {
        // This is null until the first refresh has run.
        return _displayableFolios;
    }

    /**
     * An empty or null constraint matches every folio. Otherwise matching is a case-insensitive
     * substring test on title, folio number or product id; for example, "gd" matches the title
     * "Gdynia".
     */
    private boolean folioMatchesConstraint(final Folio folio, final CharSequence constraint) {
        if (constraint != null && constraint.length() > 0) {
            String constraintText = constraint.toString().toUpperCase();

            return (folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(constraintText))
                    || (folio.getFolioNumber() != null && folio.getFolioNumber().toUpperCase().contains(constraintText))
                    || (folio.getProductId() != null && folio.getProductId().toUpperCase().contains(constraintText));
        }

        return true;
    }

    /**
     * Sets a constraint to filter the list of {@link Folio}s.
     * @param constraint Constraint string be used to filter fields in folio, like product id and title.
     */
    public synchronized void setFilterConstraint(final String constraint) {
        _filterConstraint = constraint;
    }

    /**
     * Gets the current filter constraint to be applied to the list of {@link Folio}s
     * @return The current filter constraint to be applied to the list of {@link Folio}s.
     */
    public synchronized String getFilterConstraint() {
        return _filterConstraint;
    }

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change: changes) {
                // Only a change of the current state-changing operation matters here; addOnce
                // makes the handler run once for each library update or sign-out.
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    final Operation operation = _libraryModel.getCurrentStateChangingOperation();
                    if (operation instanceof LibraryUpdate || operation instanceof SignOut) {
                        operation.getWorkDoneSignal().addOnce(_updateDoneHandler);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // A refresh is queued only when the operation finished without a throwable; a failed
            // update leaves the list unchanged.
            if (operation.getThrowable() == null) {
                updateDisplayableFoliosAsync();
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
        }
    };

    private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
        }
    };

    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() {
        @Override
        public void onDispatch(final List<Operation<?>> operations) {
            // Only the first operation in each added batch is examined.
            final Operation<?> operation = operations.get(0);
            if (operation != null) {
                if (operation instanceof FolioDownload) {
                    ((FolioDownload) operation).getRemovedSignal().add(LibraryViewModel.this._folioDownloadDoneHandler);
                }
                else if (operation instanceof FolioArchive) {
                    ((FolioArchive) operation).getRemovedSignal().add(LibraryViewModel.this._folioArchiveDoneHandler);
                }
            }
        }
    };

    /**
     * Compares {@link Folio}s based on a predetermined ordering of significant fields:
     * issue date, magazine title, folio number and stage flag.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
        @Override
        public int compare(Folio lhs, Folio rhs) {
            int collationResult;

            final Date lhsDate = lhs.getDate();
            final Date rhsDate = rhs.getDate();
            // Null dates sort before any dated folio. A null title or folio number likewise sorts
            // first at its own level.
            if (lhsDate == null && rhsDate == null) {
                collationResult = 0;
            }
            else if (lhsDate == null) {
                collationResult = -1;
            }
            else if (rhsDate == null) {
                collationResult = 1;
            }
            else {
                // The comparison is negated so that newer issue dates come first.
                collationResult = -lhsDate.compareTo(rhsDate); // Latest edition first, please
            }

            if (collationResult == 0) {
                final String lhsMagazineTitle = lhs.getMagazineTitle();
                final String rhsMagazineTitle = rhs.getMagazineTitle();
                if (lhsMagazineTitle == null && rhsMagazineTitle == null) {
                    collationResult = 0;
                }
                else if (lhsMagazineTitle == null) {
                    collationResult = -1;
                }
                else if (rhsMagazineTitle == null) {
                    collationResult = 1;
                }
                else {
                    collationResult = lhsMagazineTitle.compareToIgnoreCase(rhsMagazineTitle);
                }

                if (collationResult == 0) {
                    final String lhsFolioNumber = lhs.getFolioNumber();
                    final String rhsFolioNumber = rhs.getFolioNumber();
                    if (lhsFolioNumber == null && rhsFolioNumber == null) {
                        collationResult = 0;
                    }
                    else if (lhsFolioNumber == null) {
                        collationResult = -1;
                    }
                    else if (rhsFolioNumber == null) {
                        collationResult = 1;
                    }
                    else {
                        collationResult = lhsFolioNumber.compareToIgnoreCase(rhsFolioNumber);
                    }
                }

                if (collationResult == 0) {
                    // If the issue dates, magazine names and volume numbers are all equal,
                    // stage folios sort before non-stage ones
                    final Boolean lhsStage = lhs.isStage();
                    final Boolean rhsStage = rhs.isStage();
                    // The arguments are swapped so that true sorts before false. isStage() is
                    // unboxed here, so a null value would throw.
                    collationResult = rhsStage.compareTo(lhsStage);
                }
            }

            return collationResult;
        }
    };

}
