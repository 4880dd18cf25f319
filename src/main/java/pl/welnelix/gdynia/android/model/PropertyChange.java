/*
 * Records one change of a named property, holding the changed object with its old and new values.
 * All are fixed at construction and only read through getters. createList wraps a single change in
 * a new list.
 */
package pl.welnelix.gdynia.android.model;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange<T>
{
	private T _changedObject;
	private String _propertyName;
	private Object _oldValue;
	private Object _newValue;

	@SuppressWarnings("unchecked")
	public static <T> List<PropertyChange<T>> createList(T savedObject, String propertyName, Object oldValue, Object newValue) {
		List<PropertyChange<T>> retVal = new ArrayList<PropertyChange<T>>();
		retVal.add(
			new PropertyChange<T>(savedObject, propertyName, oldValue, newValue));
		return retVal;
	}

	public PropertyChange (T changedObject, String propertyName, Object oldValue, Object newValue)
	{
		_changedObject = changedObject;
		_propertyName = propertyName;
		 _oldValue = oldValue;
		 _newValue = newValue;
	}
	
	public T getChangedObject()
	{
		return _changedObject;
	}

	public String getPropertyName()
	{
		return _propertyName;
	}
	
	public Object getOldValue()
	{
		return _oldValue;
	}

	public Object getNewValue()
	{
		return _newValue;
	}
}
