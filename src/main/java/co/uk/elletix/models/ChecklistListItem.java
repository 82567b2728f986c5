/*
 * Checklist summary read from JSON: id, name, update time and sync id, without items.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class ChecklistListItem {

	@Expose
	public String id;

	@Expose
	public String name;

	@Expose
	public Date updatedAt;

	@Expose
	public String operationSyncId;

}
