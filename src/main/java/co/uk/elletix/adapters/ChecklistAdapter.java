/*
 * Turns a checklist's items into the rows of a list view. setChecklist or addItemToList fills a
 * working list of model items, and sortItems rebuilds the row list from it, grouped either by
 * category or by recipe depending on the static sort mode. Each group starts with a header row.
 * Every row is wrapped in a ShoppingListItem that carries its strip colour, which getItemColor
 * works out from the sort mode and, in recipe mode, from a counter that advances through preset
 * colours as recipe headers are added. getView then inflates a layout per row type and binds text,
 * check state, colours, images and separator lines. The sort mode and the text colours are static,
 * so every instance shares them.
 */
package co.uk.elletix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.elletix.helpers.CategoryHelper;
import co.uk.elletix.helpers.ExHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.ChecklistItem;
import co.uk.elletix.models.RecipeSmall;
import co.uk.elletix.models.ShoppingListItem;
import co.uk.elletix.models.products.Category;

import com.androidquery.AQuery;
import com.crashlytics.android.Crashlytics;
import com.quavaza.whisk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChecklistAdapter extends ArrayAdapter<ShoppingListItem> {

    /**
     * Read from resources in the constructor; being static, the most recently constructed adapter
     * sets them for all instances.
     */
    private static int COLOR_STANDARD;
    private static int COLOR_SUBTEXT;
    private static int COLOR_CHECKED;
    public final static int SORT_CATEGORY = 1;
    public final static int SORT_RECIPE = 2;
    /**
     * Static and public, so one sort mode is shared by every adapter, and any change to it applies
     * to the next rebuild of each.
     */
    public static int CURRENT_SORT_MODE = SORT_CATEGORY;
    public Checklist checklist;
    /**
     * Reported by getViewTypeCount; every type returned by getItemViewType must stay below it for
     * view recycling to work.
     */
    private final int TYPE_MAX_COUNT = 4;
    private Context cxt;
    private LayoutInflater inflater;
    /**
     * Rows currently shown, in display order; sortItems replaces the whole list rather than
     * editing it.
     */
    private CopyOnWriteArrayList<ShoppingListItem> items;
    /**
     * Maps a category uuid to the position passed to addCategoryHeader, -1 meaning appended;
     * cleared on each rebuild.
     */
    private TreeMap<String, Integer> mCategoryHeaders = new TreeMap<String, Integer>();

    private int[] recipeHeaderColors;
    /**
     * Number of recipe headers added in the current rebuild. getItemColor uses it minus one as an
     * index into recipeHeaderColors, so rows take the colour of the latest recipe header above
     * them.
     */
    private int currentRecipeHeaderNumber;
    private HashMap<String, Category> categoryHashMap;
    /**
     * Working copy of the checklist's items that each rebuild sorts and reads; it is created by
     * setChecklist, so the addItemToList overloads need a successful setChecklist first.
     */
    private ArrayList<ChecklistItem> checklistItemArrayList;
    private ArrayList<String> itemRef = new ArrayList<String>();
    /**
     * Recipes keyed by URL, filled from the checklist and from addItemToList; used to set
     * item.recipe and to title recipe headers.
     */
    private HashMap<String, RecipeSmall> checklistRecipes;

    /**
     * A requested sort mode is replaced by recipe order when the sortCatEnabled setting is off,
     * and any value other than the two known modes falls back to category order through
     * changeSort, which also saves it. No rows exist until setChecklist is called.
     */
    public ChecklistAdapter(Context context, int sortedBy) {
        super(context, 0);

        checklistRecipes = new HashMap<String, RecipeSmall>();
        currentRecipeHeaderNumber = 0;

        cxt = context;

        COLOR_STANDARD = cxt.getResources().getColor(R.color.standard_text);
        COLOR_SUBTEXT = cxt.getResources().getColor(R.color.list_second_color);
        COLOR_CHECKED = cxt.getResources().getColor(R.color.checklist_checked_grey);

        CURRENT_SORT_MODE = sortedBy;
        if (!SettingsHelper.getInstance(cxt).getBoolean("sortCatEnabled")) {
            CURRENT_SORT_MODE = SORT_RECIPE;
        }
        if (CURRENT_SORT_MODE != SORT_CATEGORY && CURRENT_SORT_MODE != SORT_RECIPE) {
            changeSort(SORT_CATEGORY);
        }

        inflater = LayoutInflater.from(context);
        items = new CopyOnWriteArrayList<ShoppingListItem>();
        categoryHashMap = CategoryHelper.getCategoryHashMap(cxt);

        recipeHeaderColors = new int[10];
        recipeHeaderColors[0] = Color.parseColor("#8B572A");
        recipeHeaderColors[1] = Color.parseColor("#3F9E5A");
        recipeHeaderColors[2] = Color.parseColor("#DD5A33");
        recipeHeaderColors[3] = Color.parseColor("#6A7E7D");
        recipeHeaderColors[4] = Color.parseColor("#D17B0F");
        recipeHeaderColors[5] = Color.parseColor("#3F7CAC");
        recipeHeaderColors[6] = Color.parseColor("#F45945");
        recipeHeaderColors[7] = Color.parseColor("#5FB49C");
        recipeHeaderColors[8] = Color.parseColor("#414288");
        recipeHeaderColors[9] = Color.parseColor("#FA5F0F");

    }

    /**
     * Sets the mode without saving it, then rebuilds from the checklist; with a null checklist the
     * rows stay as they are, but the new mode applies on the next rebuild.
     */
    public void reset(Checklist checklist, int sortMode) {
        CURRENT_SORT_MODE = sortMode;
        this.setChecklist(checklist);
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Null is ignored. Otherwise the id is recorded for crash reports, the recipes are added to
     * the URL map (earlier entries stay), the items are copied and the rows rebuilt. Any exception
     * is logged and swallowed, which can leave the new checklist in place with the old rows.
     */
    public void setChecklist(Checklist list) {
        if (list != null) {
            try {
                Crashlytics.setString("last_checklist", list.id);
                this.checklist = list;
                for (RecipeSmall r : list.recipes) {
                    checklistRecipes.put(r.url, r);
                }

                checklistItemArrayList = new ArrayList<ChecklistItem>(list.getItems());

                this.sortItems();
            } catch (Exception ex) {
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        }
    }

    /**
     * Each overload appends to the working list and then rebuilds every row.
     */
    public void addItemToList(ChecklistItem item) {
        checklistItemArrayList.add(item);
        sortItems();
    }

    public void addItemToList(ArrayList<ChecklistItem> items) {
        checklistItemArrayList.addAll(items);
        sortItems();
    }

    /**
     * Also registers the recipe, so its header can show the title and image.
     */
    public void addItemToList(ArrayList<ChecklistItem> items, RecipeSmall recipe) {
        checklistItemArrayList.addAll(items);
        checklistRecipes.put(recipe.url, recipe);
        sortItems();
    }

    /**
     * Saves the mode to settings and to crash keys but does not rebuild; the new grouping appears
     * on the next sortItems.
     */
    public void changeSort(int sortMode) {
        CURRENT_SORT_MODE = sortMode;
        Crashlytics.setInt("last_sort_mode", sortMode);
        SettingsHelper.getInstance(cxt).saveInt("checklistSortMode", sortMode);
    }

    /**
     * Each item is given a category before sorting, because the comparator and the header logic
     * dereference item.category. It is looked up again every time, since recipe grouping
     * overwrites the category of each group's first item. The "no_category" entry is the last
     * fallback, so it must exist in the map.
     */
    private void createGroupsOfCategory() {

        for (ChecklistItem item : checklistItemArrayList) {
            item.category = categoryHashMap.get(item.categoryId);
            if (item.category == null) {
                item.category = categoryHashMap.get("no_category");
            }

            if (item.recipeUrl != null && item.recipe == null) {
                item.recipe = checklistRecipes.get(item.recipeUrl);
            }
        }

        // Orders by category name, then category order value, then newest creation time first (rhs
        // is compared to lhs), then key text, so items of one category sit together and need only
        // one header.
        Collections.sort(checklistItemArrayList, new Comparator<ChecklistItem>() {
            @Override
            public int compare(ChecklistItem lhs, ChecklistItem rhs) {
                int res = lhs.category.text.compareTo(rhs.category.text);
                if (res == 0) {
                    res = Double.compare(lhs.category.order, rhs.category.order);
                    if (res == 0) {
                        res = rhs.createdAt.compareTo(lhs.createdAt);
                        if (res == 0) {
                            res = lhs.key.text.compareTo(rhs.key.text);
                        }
                    }
                }
                return res;
            }
        });

        // A header is emitted whenever the category uuid differs from that of the last shown item;
        // deleted and hidden items get no row and do not update this tracker.
        String lastCat = "";

        for (ChecklistItem item : checklistItemArrayList) {

            // A missing visibility flag counts as visible and is written back to the item.
            if (item.visible == null) {
                item.visible = true;
            }

            if (!item.isDeleted && item.visible) {
                if (!item.category.uuid.equals(lastCat)) {
                    addCategoryHeader(item);
                    lastCat = item.category.uuid;
                }
                addSimpleItem(item);
            }
        }
    }

    /**
     * Groups rows by each item's sort key, newest first within a key. The first shown item of each
     * key gets a header: a recipe header when the item has a recipe, otherwise a category header
     * for the my_items category. The header's category is written onto that item so that
     * getItemColor sees it.
     */
    private void createGroupsOfRecipe() {

        Collections.sort(checklistItemArrayList, new Comparator<ChecklistItem>() {
            @Override
            public int compare(ChecklistItem lhs, ChecklistItem rhs) {
                int res = lhs.getSortKey().compareTo(rhs.getSortKey());
                if (res == 0) {
                    res = rhs.createdAt.compareTo(lhs.createdAt);
                }
                return res;
            }
        });

        String lastText = "";

        for (ChecklistItem item : checklistItemArrayList) {

            if (item.visible == null) {
                item.visible = true;
            }

            if (!item.isDeleted && item.visible) {

                if (!item.getSortKey().equals(lastText)) {
                    if (item.hasRecipe()) {
                        item.category = categoryHashMap.get("recipe_category");
                        // The recipe is looked up by key.recipe; when it is absent, the header
                        // uses a fixed placeholder title and no image.
                        addRecipeHeader(item, checklistRecipes.get(item.key.recipe), false);
                    } else {
                        item.category = categoryHashMap.get("my_items");
                        addCategoryHeader(item);
                    }

                    lastText = item.getSortKey();
                }
                addSimpleItem(item);
            }
        }
    }

    /**
     * Discards all rows and header bookkeeping and resets the colour counter, so each rebuild
     * numbers recipe headers from the start. An unknown sort mode leaves the rows empty. No
     * notifyDataSetChanged is called here, so the list view redraws only when a caller notifies
     * it.
     */
    private void sortItems() {
        items = new CopyOnWriteArrayList<ShoppingListItem>();
        itemRef = new ArrayList<String>();
        mCategoryHeaders.clear();
        currentRecipeHeaderNumber = 0;

        switch (CURRENT_SORT_MODE) {
            case SORT_CATEGORY:
                createGroupsOfCategory();
                break;

            case SORT_RECIPE:
                createGroupsOfRecipe();
                break;
        }
    }

    /**
     * Category mode parses the category's colour string. In recipe mode, headers whose category
     * uuid is not my_items, and recipe-related items, take the colour at counter minus one; other
     * rows get a fixed colour. Any other mode gives 0. For example, after the third recipe header
     * the counter is 3, so that header and its items use recipeHeaderColors[2].
     */
    private int getItemColor(ShoppingListItem item) {
        int color = 0;
        switch (CURRENT_SORT_MODE) {
            case SORT_CATEGORY:
                color = Color.parseColor(item.originalItem.category.colour);
                break;

            case SORT_RECIPE:
                if (item.type == ShoppingListItem.TYPE_HEADER && !item.originalItem.category.uuid.equals("my_items")) {
                    color = recipeHeaderColors[currentRecipeHeaderNumber - 1];
                } else {
                    if (item.isRecipeRelated()) {
                        color = recipeHeaderColors[currentRecipeHeaderNumber - 1];
                    } else {
                        color = Color.parseColor("#4D92DF");
                    }
                }
                break;
        }
        return color;
    }

    /**
     * In category mode, an item with a category gets its row category from the map by categoryId.
     * The colour is fixed when the row is added, so it reflects the header counter at that moment.
     */
    public void addSimpleItem(ChecklistItem item) {

        ShoppingListItem itemObj = new ShoppingListItem(item);

        if (item.hasCategory() && CURRENT_SORT_MODE == SORT_CATEGORY) {
            itemObj.category = categoryHashMap.get(item.categoryId);
        }

        itemObj.color = getItemColor(itemObj);

        items.add(itemObj);
    }

    /**
     * The counter advances before the colour is computed, so the header and the items after it
     * share one index. It runs 1, 2, …, 9 and goes back to 1 once it has reached the array length
     * minus one. insertAtTop puts the header at index 0 instead of at the end.
     */
    public void addRecipeHeader(ChecklistItem item, RecipeSmall r, Boolean insertAtTop) {

        if (currentRecipeHeaderNumber >= (recipeHeaderColors.length - 1)) {
            currentRecipeHeaderNumber = 1;
        } else {
            currentRecipeHeaderNumber += 1;
        }

        String header = "Missing recipe header";
        String image = "";

        if (r != null) {
            header = r.title;
            image = r.image;
        }

        ShoppingListItem itemObj = new ShoppingListItem(item, image, header, ShoppingListItem.TYPE_HEADER);
        itemObj.color = getItemColor(itemObj);

        if (insertAtTop) {
            items.add(0, itemObj);
        } else {
            items.add(itemObj);
        }
    }

    public void addCategoryHeader(ChecklistItem item) {
        addCategoryHeader(item, -1);
    }

    /**
     * Fills a missing category from categoryId or the no_category entry, records the position
     * under the category uuid, and adds a header row that cannot be swiped, at pos or at the end
     * when pos is -1. Any failure is logged and only the header is skipped; the caller still adds
     * the item.
     */
    public void addCategoryHeader(ChecklistItem item, int pos) {
        try {
            String header;
            String image = "";

            if (item.category == null) {
                if (categoryHashMap.containsKey(item.categoryId)) {
                    item.category = categoryHashMap.get(item.categoryId);
                } else {
                    item.category = categoryHashMap.get("no_category");
                }
            }

            header = item.category.text;

            if (mCategoryHeaders.containsKey(item.category.uuid)) {
                mCategoryHeaders.remove(item.category.uuid);
            }
            mCategoryHeaders.put(item.category.uuid, pos);

            ShoppingListItem itemObj = new ShoppingListItem(item, image, header, ShoppingListItem.TYPE_HEADER);
            itemObj.isCategoryHeader = true;
            itemObj.forceNoSwipe = true;
            itemObj.color = getItemColor(itemObj);

            if (pos != -1) {
                items.add(pos, itemObj);
            } else {
                items.add(itemObj);
            }
        } catch (Exception ex) {
            ExHelper.log(1, "Checklist - Category Header", ex);
        }

    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Ids are positions, consistent with hasStableIds returning false, since rows are rebuilt.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Assigning TYPE_ITEM to untyped rows changes the row object itself, so later calls and
     * getView agree on the type.
     */
    @Override
    public int getItemViewType(int position) {
        ShoppingListItem item = items.get(position);
        // Items without a type are shown as plain checklist items
        if (item.type == 0) {
            item.type = ShoppingListItem.TYPE_ITEM;
        }
        return item.type;

    }

    @Override
    public ShoppingListItem getItem(int pos) {
        // An out-of-range position returns null instead of throwing.
        return (pos >= 0 && pos < items.size()) ? items.get(pos) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Drops the row and its id reference, then rebuilds all rows from the working item list.
     */
    public void removeItem(ShoppingListItem item) {
        items.remove(item);
        itemRef.remove(item.originalItem.getId());
        sortItems();
    }

    /**
     * Hides every row whose item key points at the recipe URL, including the header built from
     * such an item, then redraws. Only the row wrappers change; items without a key are skipped
     * and failures are logged.
     */
    public void hideRecipeRelated(String recipeUrl) {
        try {
            for (ShoppingListItem i : items) {
                if (i.originalItem.key == null) {
                    continue;
                }
                if (i.originalItem.key.recipe != null && i.originalItem.key.recipe.equals(recipeUrl)) {
                    i.visible = false;
                }
            }
            notifyDataSetChanged();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Reverses hideRecipeRelated for the same rows.
     */
    public void showRecipeRelated(String recipeUrl) {
        try {
            for (ShoppingListItem i : items) {
                if (i.originalItem.key == null) {
                    continue;
                }
                if (i.originalItem.key.recipe != null && i.originalItem.key.recipe.equals(recipeUrl)) {
                    i.visible = true;
                }
            }
            notifyDataSetChanged();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    public void insertItem(ChecklistItem item) {
        this.addItemToList(item);
    }

    /**
     * A new view gets a ListItem holder filled with the views its layout has; simple headers keep
     * an empty holder and are not bound. Recycled views come from the same view type, so the
     * stored holder matches the layout.
     */
    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        final int type = getItemViewType(pos);

        ShoppingListItem item = items.get(pos);

        ListItem holder;

        if (view == null) {
            holder = new ListItem();
            switch (type) {
                case ShoppingListItem.TYPE_HEADER:
                    view = inflater.inflate(R.layout.listitem_checklist_header, parent, false);
                    holder.text = (TextView) view.findViewById(R.id.tvChecklistHeaderText);
                    holder.ivRecipe = (ImageView) view.findViewById(R.id.ivRecipe);
                    holder.holder = view.findViewById(R.id.swipe_layout);
                    holder.swipe_under = view.findViewById(R.id.swipe_under_text);
                    holder.border = view.findViewById(R.id.listCategoryColour);
                    view.setTag(holder);
                    break;
                case ShoppingListItem.TYPE_SIMPLE_HEADER:
                    view = inflater.inflate(R.layout.listitem_checklist_header_simple, parent, false);
                    view.setTag(holder);
                    break;
                case ShoppingListItem.TYPE_ITEM:
                    view = inflater.inflate(R.layout.listitem_checklist_item, parent, false);
                    holder.text = (TextView) view.findViewById(R.id.tvChecklistItemText);
                    holder.line2text = (TextView) view.findViewById(R.id.tvChecklistItemRecipeText);
                    holder.holder = view.findViewById(R.id.swipe_layout);
                    holder.swipe_under = view.findViewById(R.id.swipe_under_text);
                    holder.checkmark = (ImageView) view.findViewById(R.id.imgCheckmark);
                    holder.dotted_line = (FrameLayout) view.findViewById(R.id.checklist_dotted_line);
                    holder.solid_line = (FrameLayout) view.findViewById(R.id.checklist_solid_line);
                    holder.border = view.findViewById(R.id.listCategoryColour);
                    view.setTag(holder);
                    break;
            }
            view.setTag(holder);
        } else {
            holder = (ListItem) view.getTag();
        }
        switch (type) {
            case ShoppingListItem.TYPE_HEADER:
                if (!isSimpleHeader(item)) {
                    setRecipeHeaderView(view, holder, item);
                }
                break;
            case ShoppingListItem.TYPE_ITEM:
                setItemView(view, holder, item, pos);
                // An item row followed directly by a header, or the last row, shows no separator;
                // other item rows show the dotted line.
                if ((pos + 1) < items.size()) {
                    if (getItemViewType(pos + 1) == ShoppingListItem.TYPE_HEADER || getItemViewType(pos + 1) == ShoppingListItem.TYPE_SIMPLE_HEADER) {
                        doLastLineView(holder);
                    } else {
                        holder.solid_line.setVisibility(View.GONE);
                        holder.dotted_line.setVisibility(View.VISIBLE);
                    }

                } else {
                    doLastLineView(holder);
                }
                break;
        }


        return view;
    }

    /**
     * Only item rows have these separator views.
     */
    void doLastLineView(ListItem holder) {
        holder.dotted_line.setVisibility(View.GONE);
        holder.solid_line.setVisibility(View.GONE);
    }

    private Boolean isSimpleHeader(ShoppingListItem item) {
        return (item.type == ShoppingListItem.TYPE_SIMPLE_HEADER);

    }

    /**
     * Hidden rows collapse their content and swipe background rather than being removed, so
     * positions stay the same. In category mode, recipe-related items show the recipe title on a
     * second line. The strike-through flag and colours are set in both branches because a recycled
     * view keeps the previous row's state.
     */
    public void setItemView(View view, ListItem holder, ShoppingListItem item, int pos) {
        AQuery aq = new AQuery(view);

        if (!item.visible) {
            aq.id(holder.holder).visibility(View.GONE);
            aq.id(holder.swipe_under).visibility(View.GONE);
        } else {
            if (CURRENT_SORT_MODE == SORT_CATEGORY && item.isRecipeRelated()) {
                aq.id(holder.line2text).visibility(View.VISIBLE);
                aq.id(holder.line2text).text(item.originalItem.recipe != null ? item.originalItem.recipe.title : "");
            } else {
                aq.id(holder.line2text).visibility(View.GONE);
            }

            aq.id(holder.holder).visibility(View.VISIBLE);
            aq.id(holder.swipe_under).visibility(View.VISIBLE);

            aq.id(holder.text).text(item.text);
            aq.id(holder.border).backgroundColor(item.color);

            if (item.checked) {
                // Checked - grey, struck through, with alternate checkbox
                holder.text.setPaintFlags(holder.text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.text.setTextColor(COLOR_CHECKED);
                holder.checkmark.setImageResource(R.drawable.shopping_list_checkbox_grey_selected);
                if (item.isRecipeRelated()) {
                    holder.line2text.setPaintFlags(holder.line2text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.line2text.setTextColor(COLOR_CHECKED);
                }
            } else {

                // Unchecked - standard text colour, with original checkbox
                holder.text.setPaintFlags(holder.text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.text.setTextColor(COLOR_STANDARD);
                holder.checkmark.setImageResource(R.drawable.shopping_list_checkbox_grey);
                if (item.isRecipeRelated()) {
                    holder.line2text.setPaintFlags(holder.line2text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.line2text.setTextColor(COLOR_SUBTEXT);
                }
            }

            if (pos == items.size()) {
                holder.dotted_line.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds both recipe and category headers. The image shows only when the row has an image URL
     * that is not empty, which category headers never have because they are built without one. The
     * text colour matches the strip colour.
     */
    private void setRecipeHeaderView(View view, ListItem holder, ShoppingListItem item) {
        AQuery aq = new AQuery(view);

        if (!item.visible) {
            aq.id(holder.holder).visibility(View.GONE);
            aq.id(holder.swipe_under).visibility(View.GONE);
        } else {
            aq.id(holder.holder).visibility(View.VISIBLE);
            aq.id(holder.swipe_under).visibility(View.VISIBLE);
            holder.text.setText(item.text);
            aq.id(holder.border).backgroundColor(item.color);
            if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
                if (holder.ivRecipe != null) {
                    holder.ivRecipe.setVisibility(View.VISIBLE);
                    aq.id(holder.ivRecipe).image(item.imageUrl, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, 1);
                }
            } else {
                if (holder.ivRecipe != null) {
                    holder.ivRecipe.setVisibility(View.GONE);
                }
            }

            holder.text.setTextColor(item.color);
        }
    }

    /**
     * View references cached on each row view through setTag; fields that a row's layout lacks
     * stay null.
     */
    public static class ListItem {

        public View holder;
        public View swipe_under;
        public ImageView checkmark;
        public ImageView ivRecipe;
        public FrameLayout dotted_line;
        public FrameLayout solid_line;
        public TextView text;
        public TextView line2text;
        public View border;
    }
}
