/*
 * Flattens a Checklist into one list of rows: recipe headers, checklist items and, when nothing
 * remains, an empty placeholder. setChecklist rebuilds the row list from scratch. It drops deleted
 * items, sorts newest first and skips ids already added. It adds a header before each run of
 * consecutive items from the same recipe, then notifies the list. getItemViewType maps each row's
 * type to a view type so recycled views keep their layout. getView inflates per type and binds
 * headers and items through a ChecklistAdapter.ListItem holder. Row data lives in items, which
 * getCount and getItem read instead of the ArrayAdapter's own storage.
 */
package co.uk.elletix.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.ChecklistItem;
import co.uk.elletix.models.RecipeSmall;
import co.uk.elletix.models.ShoppingListItem;

import com.androidquery.AQuery;
import com.quavaza.whisk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

public class ShoppingListAdapter extends ArrayAdapter<ShoppingListItem> {
    private ArrayList<ShoppingListItem> items = new ArrayList<>();
    /**
     * Recipes keyed by URL, used to give each header its title and image.
     */
    private HashMap<String, RecipeSmall> checklistRecipes = new HashMap<>();
    /**
     * Positions in items at which header rows sit.
     */
    private TreeSet<Integer> mHeaders = new TreeSet<>();
    /**
     * Ids of the items added in the current setChecklist pass, used to skip repeats.
     */
    private ArrayList<String> itemRef = new ArrayList<>();

    private Context cxt;
    private LayoutInflater inflater;

    public ShoppingListAdapter(Context cxt) {
        super(cxt, 0);
        this.cxt = cxt;
        inflater = LayoutInflater.from(cxt);
    }

    public ShoppingListItem getItem(int position) {
        return items.get(position);
    }

    public void setChecklist(Checklist checklist) {
        this.items.clear();
        this.mHeaders.clear();

        this.itemRef.clear();

        // Keyed by url, so a later recipe with the same url replaces an earlier one.
        for (RecipeSmall recipe : checklist.recipes) {
            this.checklistRecipes.put(recipe.url, recipe);
        }

        ArrayList<ChecklistItem> itemsToAdd = new ArrayList<ChecklistItem>();

        for(ChecklistItem checklistItem : checklist.getItems()) {
            if(!checklistItem.isDeleted) itemsToAdd.add(checklistItem);
        }

        // Sorting first means headers mark runs in time order, so one recipe can get several
        // headers if its items are not adjacent.
        Collections.sort(itemsToAdd, new CustomComparator());

        int count = 0;
        // Example with recipe URLs a, a, none, a: header a, a, a, the item with none (no header,
        // and prev becomes ""), then header a again before the last a.
        String prevRecipeUrl = "";
        for (ChecklistItem item : itemsToAdd) {
            String recipeUrl = "";
            if (item.recipeUrl != null) recipeUrl = item.recipeUrl;

            // Checked before any header is added, so a repeated id adds neither an item row nor a
            // header.
            if(this.itemRef.contains(item.getId())) continue;

            if (!recipeUrl.equals(prevRecipeUrl)) {
                prevRecipeUrl = "";
                if (item.hasRecipe()) {
                    String imageUrl = "";
                    // Used when the recipe URL is not in checklistRecipes, together with an empty
                    // image URL.
                    String title = "Missing recipe header";
                    RecipeSmall recipe = this.checklistRecipes.get(item.recipeUrl);
                    if (recipe != null) {
                        title = recipe.title;
                        imageUrl = recipe.image;
                    }
                    // items.size() taken before the add is the index the header row will occupy.
                    this.mHeaders.add(items.size());
                    this.items.add(new ShoppingListItem(item, imageUrl, title, ShoppingListItem.TYPE_HEADER));

                    prevRecipeUrl = item.recipeUrl;
                }
            }

            // Counts item rows only, not headers, so the empty row below appears only when no item
            // was added.
            count++;
            this.items.add(new ShoppingListItem(item));

            this.itemRef.add(item.getId());
        }

        // After setChecklist the list always has at least one row, this placeholder when nothing
        // survived filtering.
        if(count == 0) {
            ShoppingListItem empty = new ShoppingListItem();
            empty.emptyHolder = true;
            empty.type = ShoppingListItem.TYPE_EMPTY;
            this.items.add(empty);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the four row types that getItemViewType maps to 0 to 3.
        return 4;
    }

    /**
     * Types 1 to 4 map to view types 0 to 3, so a recycled view always has this row's layout.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type - 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChecklistAdapter.ListItem viewHolder;
        getItemViewType(position);
        ShoppingListItem item = this.items.get(position);

        if (convertView == null) {
            viewHolder = new ChecklistAdapter.ListItem();

            // Simple-header and empty rows get a holder with no view fields set, and the binding
            // switch below leaves them untouched.
            switch (item.type) {
                case ShoppingListItem.TYPE_HEADER: {
                    convertView = inflater.inflate(R.layout.listitem_checklist_header, parent, false);
                    viewHolder.text = (TextView) convertView.findViewById(R.id.tvChecklistHeaderText);
                    viewHolder.ivRecipe = (ImageView) convertView.findViewById(R.id.ivRecipe);
                    viewHolder.holder = convertView.findViewById(R.id.swipe_layout);
                    viewHolder.swipe_under = convertView.findViewById(R.id.swipe_under_text);
                    convertView.setTag(viewHolder);
                    break;
                }
                case ShoppingListItem.TYPE_SIMPLE_HEADER: {
                    convertView = inflater.inflate(R.layout.listitem_checklist_header_simple, parent, false);
                    convertView.setTag(viewHolder);
                    break;
                }
                case ShoppingListItem.TYPE_ITEM: {
                    convertView = inflater.inflate(R.layout.listitem_checklist_item, parent, false);
                    viewHolder.text = (TextView) convertView.findViewById(R.id.tvChecklistItemText);
                    viewHolder.holder = convertView.findViewById(R.id.swipe_layout);
                    viewHolder.swipe_under = convertView.findViewById(R.id.swipe_under_text);
                    convertView.setTag(viewHolder);
                    break;
                }
                case ShoppingListItem.TYPE_EMPTY: {
                    convertView = inflater.inflate(R.layout.empty_shoppinglist, parent, false);
                    convertView.setTag(viewHolder);
                    break;
                }
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChecklistAdapter.ListItem) convertView.getTag();
        }

        // Only recipe headers and item rows are bound; other rows show their layout as inflated.
        switch (item.type) {
            case ShoppingListItem.TYPE_HEADER: {
                if (item.isRecipeHeader()) {
                    this.setRecipeHeaderView(convertView, viewHolder, item);
                }
                break;
            }
            case ShoppingListItem.TYPE_ITEM: {
                this.setItemView(convertView, viewHolder, item);
                break;
            }
        }
        return convertView;
    }

    private void setItemView(View v, ChecklistAdapter.ListItem viewHolder, ShoppingListItem item){
        AQuery aq = new AQuery(v);

        // A hidden item keeps its row but hides both the swipe layout and the text beneath it.
        if(!item.visible) {
            aq.id(viewHolder.holder).visibility(View.GONE);
            aq.id(viewHolder.swipe_under).visibility(View.GONE);
        } else {
            aq.id(viewHolder.holder).visibility(View.VISIBLE);
            aq.id(viewHolder.swipe_under).visibility(View.VISIBLE);

            aq.id(viewHolder.text).text(item.text);
            if (item.checked) {
                // OR and AND-NOT change only the strike-through bit, keeping the other paint
                // flags. Both branches are needed because a recycled view may still carry the
                // previous row's strike-through.
                viewHolder.text.setPaintFlags(viewHolder.text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.text.setTextColor(this.cxt.getResources().getColor(R.color.darker_grey));
            } else {
                viewHolder.text.setPaintFlags(viewHolder.text.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                viewHolder.text.setTextColor(this.cxt.getResources().getColor(android.R.color.primary_text_light));
            }
        }
    }

    private void setRecipeHeaderView(View v, ChecklistAdapter.ListItem viewHolder, ShoppingListItem item) {
        AQuery aq = new AQuery(v);

        if(!item.visible) {
            aq.id(viewHolder.holder).visibility(View.GONE);
            aq.id(viewHolder.swipe_under).visibility(View.GONE);
        } else {
            aq.id(viewHolder.holder).visibility(View.VISIBLE);
            aq.id(viewHolder.swipe_under).visibility(View.VISIBLE);

            viewHolder.text.setText(item.text);
            // No fallback resource or preset bitmap is given, and imageUrl may be empty when the
            // recipe was not found.
            aq.id(viewHolder.ivRecipe).image(item.imageUrl, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, 1.0F);
        }
    }

    public class CustomComparator implements Comparator<ChecklistItem> {
        @Override
        public int compare(ChecklistItem o1, ChecklistItem o2) {
            // Arguments are reversed, so the newest createdAt comes first. Collections.sort is
            // stable, so items with equal times keep their getItems order.
            return o2.createdAt.compareTo(o1.createdAt);
        }
    }

}
