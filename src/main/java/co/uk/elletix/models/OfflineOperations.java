/*
 * Holder of checklist items kept as an eagerly loaded foreign collection for offline operations.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable
public class OfflineOperations {

	@Expose
	@ForeignCollectionField(eager = true)
	public ArrayList<ChecklistItem> items = new ArrayList<>();
}
