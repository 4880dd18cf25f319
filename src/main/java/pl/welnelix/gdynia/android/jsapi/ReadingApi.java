/*
 * Exposes the folio currently open in the viewer to page script as readingService. On first
 * activation it creates its handlers, hooks signals on the current folio and on the model's
 * current-folio-changed signal, and returns that folio as init JSON. When the current folio
 * changes, signals move from the old folio to the new one and the new folio is pushed as a full
 * update. Changes to a single folio arrive as updates under currentFolio.
 */
package pl.welnelix.gdynia.android.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.signal.ChangeSignalMessage;
import pl.welnelix.gdynia.android.signal.Signal;

@Singleton
public class ReadingApi extends FolioApiService
{
    private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;

    private FolioViewModel _folioViewModel;

    @Inject
    public ReadingApi(FolioViewModel model)
    {
        _folioViewModel = model;
    }

    @Override
    public String getName()
    {
        return "readingService";
    }

    @Override
    protected JSONObject getInitJson()
    {
        JSONObject jsonObject = null;
        try
        {
            jsonObject = getFolioUpdateJson(getCurrentFolio());
        }
        catch(JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        // Returns null when building the JSON fails, which makes the mediator leave this service
        // out of the initialize message.
        return jsonObject;

    }

    @Override
    public JSONObject onActivate()
    {
        // init must come before the handler is added to the signal, because init is what creates
        // _currentFolioChanged.
        init();

        addFolioSignals(getCurrentFolio());
        _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);

        return super.onActivate();
    }

    @Override
    protected void sendFolioUpdate(JSONObject updateJson, Folio folio) throws JSONException
    {
        JSONObject finalJson = new JSONObject();
        finalJson.put("update", updateJson);
        sendUpdate(finalJson, "currentFolio");
    }

    @Override
    protected void init()
    {
        super.init();
        _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>()
        {
            @Override
            public void onDispatch(ChangeSignalMessage<Folio> eventData)
            {
                onCurrentFolioChanged(eventData.getOldValue(), eventData.getNewValue());
            }
        };
    }

    private Folio getCurrentFolio()
    {
        return _folioViewModel.getCurrentFolio();
    }

    private void onCurrentFolioChanged(Folio oldFolio, Folio newFolio)
    {
        removeFolioSignals(oldFolio);
        // With no new folio, nothing is sent once the old folio's signals are removed.
        if(newFolio != null)
        {
            addFolioSignals(newFolio);
            try
            {
                sendUpdate(getFolioUpdateJson(newFolio));
            }
            catch(JSONException e)
            {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
    }

    private JSONObject getFolioUpdateJson(Folio folio) throws JSONException
    {
        JSONObject json = new JSONObject();
        // Shape: {path: readingService, update: {currentFolio: folio}}. When sent through
        // sendUpdate, path is set to readingService again.
        json.put("path", getName());

        JSONObject updateJson = new JSONObject();
        updateJson.put("currentFolio", getFolioJson(folio));
        json.put("update", updateJson);

        return json;
    }
}
