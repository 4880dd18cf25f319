/*
 * Value object for one entitlement. Its equality, hash code and string form are all built from the
 * same four fields, so two instances with equal fields behave as one key in sets and maps.
 */
package pl.welnelix.gdynia.android.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Entitlement data object.
 * 
 */
public class Entitlement
{
	public String productId = null;
	public String type = null;
	public String subscriberId = null;
	public String subscriberType = null;
	
	@Override
	public String toString()
	{
		return(MoreObjects.toStringHelper(this).add("productId", productId).add("type", type).add("subscriberId", subscriberId).add("subscriberType", subscriberType).toString());
	}
	
	@Override
	public int hashCode()
	{
		return(Objects.hashCode(productId, type, subscriberId, subscriberType));
	}

	@Override
	public boolean equals(Object object)
	{
		// Null fields compare equal to null through Objects.equal. A null argument fails
		// instanceof and returns false.
		if (object instanceof Entitlement)
		{
			Entitlement that = (Entitlement)object;
			return(Objects.equal(this.productId, that.productId) &&
					Objects.equal(this.type, that.type) &&
					Objects.equal(this.subscriberId, that.subscriberId) &&
					Objects.equal(this.subscriberType, that.subscriberType));
		}
		else
		{
			return(false);
		}
	}
}
