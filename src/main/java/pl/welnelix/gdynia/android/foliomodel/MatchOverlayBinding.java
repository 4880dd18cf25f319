package pl.welnelix.gdynia.android.foliomodel;

/**
 * Class representing a property attribute matching binding on an overlay.
 */
public class MatchOverlayBinding implements IOverlayBinding
{
	/**
	 * Indicates the ID of the target to match.
	 */
	public String target;

	/**
	 * Indicates the attribute to match.
	 */
	public String attributeToMatch;

	/**
	 * Indicates the value to match.
	 */
	public String valueToMatch;

	/**
	 * Indicates the attribute to set if attributeToMatch equals valueToMatch.
	 */
	public String attributeToSet;

	/**
	 * Indicates the value to set in attributesToSet if attributeToMatch equals valueToMatch.
	 */
	public String valueToSetIfMatch;

	/**
	 * Indicates the value to set in attributesToSet if attributeToMatch does not equal valueToMatch.
	 */
	public String valueToSetIfNoMatch;
}
