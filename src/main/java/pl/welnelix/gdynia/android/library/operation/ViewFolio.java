/*
 * Opens a folio through the injected open controller, sets the folio as the operation's owner in
 * postConstruct, and passes false to the Operation constructor.
 */
package pl.welnelix.gdynia.android.library.operation;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.library.FolioOpenController;
import pl.welnelix.gdynia.android.model.Folio;

public class ViewFolio extends Operation<Void> {
    @Inject
    FolioOpenController _folioOpenController;
    Folio _folio;

    protected ViewFolio(Folio folio) {
        super(false);
        _folio = folio;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        _folioOpenController.openFolio(_folio);
    }
}
