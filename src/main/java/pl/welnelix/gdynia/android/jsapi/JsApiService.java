/*
 * Base for services shared by one or more mediators. activate registers a mediator and returns its
 * init payload, running the onActivate hook only the first time; deactivate unregisters it.
 * processAction sends add and call actions to overridable hooks. sendUpdate sends a payload to
 * every registered mediator under a path prefixed with the service name.
 */
package pl.welnelix.gdynia.android.jsapi;

import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

public abstract class JsApiService
{
    protected boolean _active;
    /**
     * Copy-on-write set, so duplicates are ignored and sendUpdate can iterate while mediators are
     * added or removed.
     */
    protected Set<JsApiMediator> _mediators;

    public JsApiService()
    {
        _active = false;
        _mediators = new CopyOnWriteArraySet<JsApiMediator>();
    }

    abstract public String getName();
    abstract protected JSONObject getInitJson();

    public JSONObject onActivate()
    {
        return getInitJson();
    }

    public JSONObject activate(JsApiMediator mediator)
    {
        _mediators.add(mediator);

        JSONObject json;
        if(!_active)
        {
            // Set before onActivate runs; deactivate leaves it unchanged, so later activations
            // return getInitJson instead.
            _active = true;
            json =  onActivate();
        }
        else
        {
            json = getInitJson();
        }
        return json;
    }

    public void deactivate(JsApiMediator mediator)
    {
        _mediators.remove(mediator);
    }

    public void processAction(JsApiAction action)
    {
        if(action.action.equals("add"))
        {
            add(action);
        }
        else if(action.action.equals("call"))
        {
            call(action);
        }
        else
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
        }
    }

    protected void add(JsApiAction action)
    {
    }

    protected void call(JsApiAction action)
    {
    }

    protected void sendUpdate(JSONObject json)
    {
        sendUpdate(json, null);
    }

    protected void sendUpdate(JSONObject json, String path)
    {
        if(_active)
        {
            String servicePath = getName();
            // With name weather and path temp, the path becomes weather.temp; a null or empty path
            // leaves just weather.
            if(!Strings.isNullOrEmpty(path))
            {
                servicePath += "." + path;
            }

            for(JsApiMediator mediator : _mediators)
            {
                // The same json object goes to each mediator, and each one writes the path into it
                // before sending.
                mediator.sendJsonUpdate(json, servicePath);
            }
        }
    }
}
