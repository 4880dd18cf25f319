/*
 * Shared base for JavaScript services that expose folio data: it turns Folio model properties into
 * JSON under the JS names in FOLIO_PROP_NAME_MAP and pushes changes out through the subclass's
 * sendFolioUpdate. init must run before addFolioSignals, since it creates the two handlers that
 * addFolioSignals subscribes to a folio's change signal and to the add and remove signals of its
 * current operations. Property changes flow through onFolioChanged, which converts each value with
 * getFolioJsonValue and recomputes the numeric state when a state-affecting property moved.
 * Operation changes resend the full list of current transaction ids.
 */
package pl.welnelix.gdynia.android.jsapi;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.operation.BaseFolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioArchive;
import pl.welnelix.gdynia.android.library.operation.FolioPurchase;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.OperationOwner;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.PropertyChange;
import pl.welnelix.gdynia.android.signal.Signal;

public abstract class FolioApiService extends JsApiService
{
  // List of properties in the folio model that affect the state
  protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList(
      new String[] { "currentStateChangingOperation", "isInstalled", "canDownload", "canPurchase" });

  // Map of properties in the folio model that should be passed to javascript
  protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String, String>()
  {
    {
      // Keys are the model property names understood by getFolioJsonValue; values are the names
      // sent to JS. Most names pass through unchanged, but canDownload goes out as isDownloadable,
      // and isFree as broker, which carries a store name rather than a boolean.
      put("id", "id");
      put("downloadSize", "downloadSize");
      put("magazineTitle", "title");
      put("canDownload", "isDownloadable");
      put("isViewable", "isViewable");
      put("canArchive", "isArchivable");
      put("canUpdate", "isUpdatable");
      put("productId", "productId");
      put("folioNumber", "folioNumber");
      put("date", "publicationDate");
      put("description", "folioDescription");
      put("price", "price");
      put("filter", "filter");
      put("targetDimensions", "targetDimensions");
      put("canPurchase", "isPurchasable");
      put("entitlementType", "entitlementType");
      put("hasSections", "hasSections");
      put("isFree", "broker");
      put("isCompatible", "isCompatible");
      put("state", "state");
      put("currentTransactions", "currentTransactions");
      put("isThirdPartyEntitled", "isThirdPartyEntitled");
      // storeDescription is sent as description, while the model's description is sent as
      // folioDescription, so the two texts must not be swapped here.
      put("storeDescription", "description");
    }
  };

  // Handler of folio properties change signal
  private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;

  // Handler of folio current operations changes
  private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

  /**
   * Creates the handler objects. addFolioSignals and removeFolioSignals pass these fields as they
   * are at call time, so init must run first and should not be rerun while a folio is subscribed.
   */
  protected void init()
  {
    _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
    {
      @Override
      public void onDispatch(List<PropertyChange<Folio>> propertyChanges)
      {
        onFolioChanged(propertyChanges);
      }
    };

    // One handler serves both the add and the remove signal of the current operations, so either
    // change triggers the same full resend.
    _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>()
    {
      @Override
      public void onDispatch(List<Operation<?>> newValue)
      {
        onFolioCurrentOperationsChanged(newValue);
      }
    };
  }

  /**
   * Handler of folio property changes
   *
   * @param propertyChanges List of PropertyChanges describing the update
   */
  protected void onFolioChanged(List<PropertyChange<Folio>> propertyChanges)
  {
    try
    {
      JSONObject updateData = new JSONObject();
      boolean updateFolioState = false;
      Folio folio = null;

      // Process the changes
      for (PropertyChange<Folio> propertyChange: propertyChanges)
      {
        // The folio is taken from the first change, and every change in the same dispatch is
        // treated as belonging to it.
        if (folio == null)
        {
          folio = propertyChange.getChangedObject();
        }

        String jsPropName = FOLIO_PROP_NAME_MAP.get(propertyChange.getPropertyName());
        Object value = getFolioJsonValue(folio, propertyChange.getPropertyName(), propertyChange.getNewValue());
        // A change is copied only if its property has a JS name and a non-null converted value.
        // For example, a change to a property missing from the map is dropped.
        if (jsPropName != null && value != null)
        {
          updateData.put(jsPropName, value);
        }
        // State is recomputed once after the loop rather than per change, so several state changes
        // in one batch produce a single state value.
        if (FOLIO_STATE_PROPERTIES.contains(propertyChange.getPropertyName()))
        {
          updateFolioState = true;
        }

        if ("entitlementType".equals(propertyChange.getPropertyName()))
        {
          // isThirdPartyEntitled is derived from entitlementType, so it is resent whenever
          // entitlementType changes; passing null makes getFolioJsonValue read it from the folio.
          updateData.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
        }
      }

      // Calculate folio state
      if (updateFolioState)
      {
        // getFolioState reads the folio's current values. During an archive it returns null, and
        // org.json put with a null value removes the key, so no state is sent then.
        updateData.put("state", getFolioState(folio));
      }

      // Send folio update data
      if (folio != null && updateData.length() > 0)
      {
        sendFolioUpdate(updateData, folio);
      }
    }
    catch (JSONException e)
    {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }

  /**
   * Handler of folio current operations changes
   *
   * @param newOperations the operations list after the update
   */
  protected void onFolioCurrentOperationsChanged(List<Operation<?>> newOperations) {
    // An empty list sends nothing. Otherwise only the first operation's owner is used, and only if
    // it is a Folio.
    if (newOperations.size() > 0)
    {
      OperationOwner operationOwner = newOperations.get(0).getOwner();

      if (operationOwner instanceof Folio) {
        Folio folio = (Folio)operationOwner;
        JSONArray updateData = new JSONArray();
        // The id list is rebuilt from the keys of the folio's current operations, not from the
        // list passed in.
        for (String transactionId: folio.getCurrentOperations().keySet())
        {
          updateData.put(transactionId);
        }
        JSONObject updateObj = new JSONObject();
        try
        {
          updateObj.put("currentTransactions", updateData);
          sendFolioUpdate(updateObj, folio);
        }
        catch (JSONException e)
        {
          DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
      }
    }
  }

  /**
   * Adds folio related signals
   *
   * @param folio - a folio for which related signals are to be added
   */
  protected void addFolioSignals(Folio folio)
  {
    // A null folio is ignored.
    if (folio != null)
    {
      folio.getChangedSignal().add(_folioChangedHandler);
      folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
      folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
    }
  }

  /**
   * Removes folio related signals
   *
   * @param folio - a folio for which related signals are to be removed
   */
  protected void removeFolioSignals(Folio folio)
  {
    if (folio != null)
    {
      // Mirrors addFolioSignals exactly, so every subscription made there is undone.
      folio.getChangedSignal().remove(_folioChangedHandler);
      folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
      folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
    }
  }

  /**
   * Gets a JSON object with folio data
   *
   * @param folio - a folio for which to get the JSON object
   */
  protected JSONObject getFolioJson(Folio folio) throws JSONException
  {
    JSONObject folioJson = new JSONObject();
    folioJson.put("type", "Folio");
    // Each mapped property is read fresh from the folio by passing a null newValue; properties
    // whose value is null end up absent, because org.json put removes the key on null.
    for (Map.Entry<String, String> prop: FOLIO_PROP_NAME_MAP.entrySet())
    {
      Object value = getFolioJsonValue(folio, prop.getKey(), null);
      folioJson.put(prop.getValue(), value);
    }
    return folioJson;
  }

  /**
   * Gets folio's name of broker property
   */
  protected String getFolioBroker(Folio folio)
  {
    // The broker property is a store name, not a boolean: free folios give noChargeStore, all
    // others appleStore.
    return folio.isFree() ? "noChargeStore" : "appleStore";
  }

  /**
   * Calculates folio's state
   */
  protected Integer getFolioState(Folio folio)
  {
    // Check for operation in progress (0 means none)
    Integer state = 0;
    // A state-changing operation takes priority over the folio flags. An operation of any other
    // type leaves state at 0 and falls through to the flag checks.
    Operation<?> operation = folio.getCurrentStateChangingOperation();
    if (operation != null)
    {
      if (operation instanceof BaseFolioDownload)
      {
        // Downloading
        state = 201;
      }
      else if (operation instanceof FolioPurchase)
      {
        // Purchasing
        state = 101;
      }
      else if (operation instanceof FolioArchive)
      {
        // An archive in progress yields null rather than a number, so callers that put it into
        // JSON send no state value.
        return null;
      }
    }

    // Calculate other states
    if (state == 0)
    {
      // Flags are checked in order, so an installed folio reports 1000 even if it can also be
      // downloaded. For example, a folio that is not installed, not downloadable and purchasable
      // gives 100.
      if (folio.isInstalled())
      {
        // Released
        state = 1000;
      }
      else if (folio.canDownload())
      {
        // Ready to download
        state = 200;
      }
      else if (folio.canPurchase())
      {
        // Ready for purchase
        state = 100;
      }
      else
      {
        // Unavailable
        state = 50;
      }
    }

    return state;
  }

  /**
   * Gets the folio entitlement type
   *
   * @param folio - folio object
   * @return entitlement type
   */
  protected int getFolioEntitlementType(Folio folio)
  {
    String entitlementType = folio.getEntitlementType();
    // Known strings map to 1 through 5. A non-empty unknown string, such as "paid", gives 0 even
    // for a free folio; only a null or empty type falls back to isFree, giving 1 or 0.
    if (!Strings.isNullOrEmpty(entitlementType))
    {
      if (entitlementType.equals("free"))
      {
        return 1;
      }
      else if (entitlementType.equals("receipt"))
      {
        return 2;
      }
      else if (entitlementType.equals("subscription"))
      {
        return 3;
      }
      else if (entitlementType.equals("integrator"))
      {
        return 4;
      }
      else if (entitlementType.equals("promotion"))
      {
        return 5;
      }
    }
    else
    {
      if (folio.isFree())
      {
        return 1;
      }
    }
    // Unknown
    return 0;
  }

  /**
   * Gets the price of the folio
   *
   * @param folio
   * @return price
   */
  protected String getFolioPrice(Folio folio)
  {
    // Free folios show the localized folio_price_free text in place of the price from the model.
    return folio.isFree() ? MainApplication.getAppContext().getResources().getString(R.string.folio_price_free) : folio.getPrice();
  }

  /**
   * Helper that returns a JsonValue for an object and property name
   */
  protected Object getFolioJsonValue(Folio folio, String propName, Object newValue)
  {
    // For most properties a non-null newValue wins, and otherwise the folio is read; a false or 0
    // newValue still counts as given. getFolioJson passes null so that everything is read from the
    // folio.
    Object retVal = null;

    // Handle PropertyChange notification
    // Most of the properties can be retrieved directly from the folio
    if (propName.equals("id"))
    {
      retVal = newValue == null ? folio.getId() : newValue;
    }
    else if (propName.equals("downloadSize"))
    {
      retVal = newValue == null ? folio.getDownloadSize() : newValue;
    }
    else if (propName.equals("magazineTitle"))
    {
      retVal = newValue == null ? folio.getMagazineTitle() : newValue;
    }
    else if (propName.equals("canDownload"))
    {
      retVal = newValue == null ? folio.canDownload() : newValue;
    }
    else if (propName.equals("isViewable"))
    {
      retVal = newValue == null ? folio.isViewable() : newValue;
    }
    else if (propName.equals("canArchive"))
    {
      retVal = newValue == null ? folio.canArchive() : newValue;
    }
    else if (propName.equals("canUpdate"))
    {
      retVal = newValue == null ? folio.canUpdate() : newValue;
    }
    else if (propName.equals("canPurchase"))
    {
      retVal = newValue == null ? folio.canPurchase() : newValue;
    }
    else if (propName.equals("productId"))
    {
      retVal = newValue == null ? folio.getProductId() : newValue;
    }
    else if (propName.equals("folioNumber"))
    {
      retVal = newValue == null ? folio.getFolioNumber() : newValue;
    }
    else if (propName.equals("date"))
    {
      // Dates go out as epoch milliseconds. A newValue that is not a Date is ignored and the
      // folio's date is read instead, giving null if it is unset.
      if (newValue != null && newValue instanceof Date)
      {
        retVal = ((Date)newValue).getTime();
      }
      else
      {
        retVal = folio.getDate() != null ? folio.getDate().getTime() : null;
      }
    }
    else if (propName.equals("description"))
    {
      retVal = newValue == null ? folio.getDescription() : newValue;
    }
    else if (propName.equals("filter"))
    {
      retVal = newValue == null ? folio.getFilter() : newValue;
    }
    else if (propName.equals("targetDimensions"))
    {
      // Dimensions are sent in their toString form.
      retVal = newValue == null ? (folio.getTargetDimensions() == null ? null : folio.getTargetDimensions().toString()) : newValue;
    }
    else if (propName.equals("isCompatible"))
    {
      retVal = newValue == null ? folio.isCompatible() : newValue;
    }
    else if (propName.equals("hasSections"))
    {
      // Always false, whatever the folio holds.
      retVal = false;
    }
    else if (propName.equals("isFree"))
    {
      // From here on, the derived properties ignore newValue and recompute from the folio. For
      // example, an entitlementType change sends the mapped number, not the raw string.
      retVal = getFolioBroker(folio);
    }
    else if (propName.equals("price"))
    {
      retVal = getFolioPrice(folio);
    }
    else if (propName.equals("entitlementType"))
    {
      retVal = getFolioEntitlementType(folio);
    }
    else if (propName.equals("isThirdPartyEntitled"))
    {
      retVal = "integrator".equals(folio.getEntitlementType());
    }
    else if (propName.equals("state"))
    {
      retVal = getFolioState(folio);
    }
    else if (propName.equals("currentTransactions"))
    {
      // Same transaction id list as the one onFolioCurrentOperationsChanged sends.
      JSONArray updateData = new JSONArray();
      for (String transactionId: folio.getCurrentOperations().keySet())
      {
        updateData.put(transactionId);
      }
      retVal = updateData;
    }
    else if (propName.equals("storeDescription"))
    {
      retVal = newValue == null ? folio.getStoreDescription() : newValue;
    }

    // Unknown property names yield null.
    return retVal;
  }

  /**
   * Sends a folio update
   *
   * @param updateData Data to be sent to JS
   * @param folio Folio which was updated
   */
  protected abstract void sendFolioUpdate(JSONObject updateData, Folio folio) throws JSONException;
}
