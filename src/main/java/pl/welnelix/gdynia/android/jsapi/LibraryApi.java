/*
 * Exposes the library's folio collection to page script as libraryService. On first activation it
 * hooks handlers into the model's add and remove signals and into each existing folio, then
 * returns the whole folio list as init JSON. After that, additions, removals and per-folio changes
 * are pushed as updates under the folioMap path. The handlers are created in init, which has to
 * run before any of them is registered.
 */
package pl.welnelix.gdynia.android.jsapi;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.signal.Signal;
import pl.welnelix.gdynia.android.signal.collection.SignalingMap;

@Singleton
public class LibraryApi extends FolioApiService
{
	private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
	private Signal.Handler<List<Folio>> _folioAddedHandler = null;

	private LibraryModel _libraryModel = null;

	@Inject
	LibraryApi(LibraryModel libraryModel)
	{
		_libraryModel = libraryModel;
	}

	@Override
	public String getName()
	{
		return "libraryService";
	}

	@Override
	public JSONObject onActivate()
	{
		// init must run first; otherwise the still-null handler fields would be added to the
		// signals.
		init();

		SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();
		if(folioMap != null)
		{
			folioMap.getAddSignal().add(_folioAddedHandler);
			folioMap.getRemoveSignal().add(_folioRemovedHandler);

			for(Folio folio : folioMap.values())
			{
				addFolioSignals(folio);
			}
		}

		return super.onActivate();
	}

	@Override
	protected JSONObject getInitJson()
	{
		JSONObject json = null;
		try
		{
			json = new JSONObject();
			json.put("path", getName());

			JSONObject updateJson = new JSONObject();
			JSONArray folioJsonArray = new JSONArray();

			SignalingMap<String, Folio> folios = _libraryModel.getFolios();
            // The list is built from a clone, so folios added or removed while it is being
            // serialized do not affect this pass.
            Map<String, Folio> folioMap = folios != null ? folios.clone() : null;
			if(folioMap != null)
			{
				for(Folio folio : folioMap.values())
				{
					folioJsonArray.put(getFolioJson(folio));
				}
			}

			// Result shape: {path: libraryService, update: {folioMap: [folio, ...]}}. The array is
			// empty when the model has no folio map.
			updateJson.put("folioMap", folioJsonArray);
			json.put("update", updateJson);
		}
		catch(JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			// A null result makes the mediator leave this service out of the initialize message.
			json = null;
		}
		return json;
	}

	@Override
	protected void init()
	{
		super.init();

		_folioAddedHandler = new Signal.Handler<List<Folio>>()
		{
			@Override
			public void onDispatch(List<Folio> eventData)
			{
				onFolioAdded(eventData);
			}
		};

		_folioRemovedHandler = new Signal.Handler<List<Folio>>()
		{
			@Override
			public void onDispatch(List<Folio> eventData)
			{
				onFolioRemoved(eventData);
			}
		};
	}

	@Override
	protected void sendFolioUpdate(JSONObject updateJson, Folio folio) throws JSONException
	{
		JSONObject finalJson = new JSONObject();

		finalJson.put("update", updateJson);
		// For folio id abc the full update path becomes libraryService.folioMap['abc'], which
		// addresses a single entry.
		sendUpdate(finalJson, "folioMap['" + folio.getId() + "']");
	}

	private void sendFolioMapUpdate(JSONObject json) throws JSONException
	{
		sendUpdate(json, "folioMap");
	}

	private void onFolioAdded(List<Folio> folios)
	{
		try
		{
			JSONObject json = new JSONObject();
			JSONArray folioJsonArray = new JSONArray();
			for(Folio folio : folios)
			{
				// Signals are hooked on each new folio before the add message is sent, so later
				// changes to it are also pushed.
				addFolioSignals(folio);
				folioJsonArray.put(getFolioJson(folio));
			}
			json.put("add", folioJsonArray);
			sendFolioMapUpdate(json);
		}
		catch(JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	private void onFolioRemoved(List<Folio> folios)
	{
		try
		{
			JSONObject json = new JSONObject();
			JSONArray folioIdsJsonArray = new JSONArray();
			for(Folio folio : folios)
			{
				removeFolioSignals(folio);
				// Removals send only ids, as {remove: [id, ...]}, under libraryService.folioMap.
				folioIdsJsonArray.put(folio.getId());
			}
			json.put("remove", folioIdsJsonArray);
			sendFolioMapUpdate(json);
		}
		catch(JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
}
