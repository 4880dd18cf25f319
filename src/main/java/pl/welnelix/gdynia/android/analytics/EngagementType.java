package pl.welnelix.gdynia.android.analytics;

public enum EngagementType {
	
	//User initiated interactions
	USER_INITIATED("user initiated"),
	//App initiated interactions (i.e interactions that the user did not start)
	AUTO_STARTED("auto-start");
	
	private String _name;
	
	private EngagementType(String pName) {
		_name = pName;
	}
	
	/**
	 * Returns the reported label, not the constant name, so editing a label changes tracked
	 * values.
	 */
	@Override
	public String toString() {
		return _name;
	}
}
