/*
 * Operation that registers a purchase receipt with the entitlement service, then records the
 * entitlement type on the target folio and saves the folio.
 */
package pl.welnelix.gdynia.android.library.operation;

import java.sql.SQLException;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.entitlement.EntitlementService;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.purchasing.Product;
import pl.welnelix.gdynia.android.purchasing.Receipt;

public class RegisterReceipt extends Operation<Void> {

    @Inject EntitlementService _entitlementService;

    private Folio       _folio;
    private Receipt _receipt;

    protected RegisterReceipt(Folio a_target, Receipt a_receipt) {
        super(true);
        _folio = a_target;
        _receipt = a_receipt;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // The folio becomes the owner only after super.postConstruct has run.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        // Subscription receipts are registered without a folio id; every other product type is
        // tied to this folio's id. If either call throws, doWork ends before the folio is updated.
        if(_receipt.type == Product.Type.SUBSCRIPTION){
            _entitlementService.registerSubscriptionReceipt( _receipt );
        } else {
            _entitlementService.registerReceipt(_folio.getId(), _receipt);
        }

        FolioDescriptor folio = new FolioDescriptor();
        folio.id = _folio.getId();
        // A subscription receipt yields "subscription"; every other receipt type yields "receipt".
        folio.entitlementType = (_receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt");
        _folio.updateWith(_key, folio);
        // A database failure is only logged, so doWork still returns normally once registration
        // has succeeded.
        try {
            _folio.persist(); // Save the state to the database
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }
}
