/*
 * Holds one purchasable item's id, type, price and text. It is built either from a billing-service
 * JSON details string or from an Amazon in-app purchasing Item. The JSON constructor keeps its
 * source string, and toString returns it unchanged; for an Item, toString assembles the JSON from
 * the fields once and caches it in _json.
 */
package pl.welnelix.gdynia.android.purchasing;

import com.amazon.inapp.purchasing.Item;

import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

public class Product
{
	public final String	id;
	public final Type 	type;
	public final String	price;
	public final String	priceAmountMicros;	// only used for google
	public final String	priceCurrencyCode;	// only used for google
	public final String	title;
	public final String	description;
	/**
	 * Source JSON, or the cached encoding; null until toString runs for a product built from an
	 * Item.
	 */
	private String		_json;

	public enum Type
	{
		/**
		 * The string forms are the type values sent to and received from the billing service.
		 */
		SINGLE( "inapp" ), SUBSCRIPTION( "subs" );

		private String _type = null;

		private Type( String type )
		{
			_type = type;
		}

		@Override
		public String toString()
		{
			return _type;
		}

		public static Type fromString( CharSequence s )
		{
			if( s != null )
			{
				for( Type v : Type.values() )
				{
					if( v.toString().contentEquals( s ) )
					{
						return v;
					}
				}
			}

			throw new IllegalArgumentException( "Unknown product type" );
		}
	}

	public Product( String json ) throws JSONException
	{
		_json = json;

		JSONObject obj = new JSONObject( _json );

		id = obj.optString( "productId" );
		// optString yields an empty string for a missing key, so a missing or unknown type makes
		// fromString throw IllegalArgumentException rather than JSONException.
		type = Type.fromString( obj.optString( "type" ) );
		price = obj.optString( "price" );
		priceAmountMicros = obj.optString( "price_amount_micros" );
		priceCurrencyCode = obj.optString( "price_currency_code" );
		title = obj.optString( "title" );
		description = obj.optString( "description" );
	}

	/**
	 * Only ENTITLED and SUBSCRIPTION items map to a Type, and any other kind throws. The two price
	 * detail fields stay null.
	 */
	public Product( Item obj ) throws IllegalArgumentException
	{
		id = obj.getSku();
		price = obj.getPrice();
		priceAmountMicros = null;
		priceCurrencyCode = null;
		title = obj.getTitle();
		description = obj.getDescription();

		if( obj.getItemType() == Item.ItemType.ENTITLED )
		{
			this.type = Type.SINGLE;
		}
		else if( obj.getItemType() == Item.ItemType.SUBSCRIPTION )
		{
			this.type = Type.SUBSCRIPTION;
		}
		else
		{
			throw new IllegalArgumentException( "We don't support such item type: " + obj.getItemType() );
		}
	}

	@Override
	public String toString()
	{
		if( _json == null )
		{
			JSONObject obj = new JSONObject();

			try
			{
				String[] keys = { "productId", "type", "price", "title", "description", "price_amount_micros", "price_currency_code" };
				String[] values = { id, type.toString(), price, title, description, priceAmountMicros, priceCurrencyCode };

				for( int i = 0; i < keys.length; i++ )
				{
					// putOpt skips null values, so the price detail fields left null for
					// Item-built products are omitted.
					obj.putOpt( keys[ i ], values[ i ] );
				}

				_json = obj.toString();
			}
			catch( JSONException e )
			{
				// _json stays null, so this call returns null and the next call tries again.
				DpsLog.e( DpsLogCategory.PURCHASING, e, "unable to encode json" );
			}
		}

		return _json;
	}
}
