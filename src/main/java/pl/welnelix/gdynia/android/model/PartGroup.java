/*
 * Adds no members to Content, so implementing it means implementing Content.
 */
package pl.welnelix.gdynia.android.model;

public interface PartGroup
	extends Content {

}
