/*
 * Builds the rows for an autocomplete dropdown: an add-item header, then up to eight locally
 * stored products that match the typed term, then a find-recipes header when a network is active.
 * getItemsForAutoComplete queries the Products table and caches the matches in lastItems.
 * addRecipeSuggestions later rebuilds the same list from that cache and appends the recipe
 * suggestions it is given, so it depends on an earlier term lookup. Connectivity is checked each
 * time a list is built, using the ConnectivityManager obtained in the constructor.
 */
package co.uk.elletix.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.uk.elletix.models.ChecklistSuggestion;
import co.uk.elletix.models.products.Product;

import com.activeandroid.util.SQLiteUtils;
import com.quavaza.whisk.R;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteHelper {
    Context cxt;
    ConnectivityManager cm;
    private ArrayList<ChecklistSuggestion> lastItems;
    private String lastTerm = "";

    public AutoCompleteHelper(Context cxt) {
        this.cxt = cxt;
        cm = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private ArrayList<ChecklistSuggestion> getSuggestionsForTerm(String term) {
        ArrayList<ChecklistSuggestion> items;
        items = new ArrayList<ChecklistSuggestion>();
        // The term is wrapped in % wildcards and bound as a parameter, so it matches anywhere in
        // the product text: "mil" matches both "milk" and "semi-skimmed milk". LIMIT 8 caps the
        // rows returned.
        List<Product> productList = SQLiteUtils.rawQuery(Product.class, "SELECT DISTINCT * from Products where text like ? LIMIT 8", new String[]{"%" + term + "%"});
        for (Product product : productList) {
            items.add(new ChecklistSuggestion(product.text, product.category));
        }
        // Caches the matches so addRecipeSuggestions can rebuild the list without running the
        // query again.
        lastItems = items;
        return items;
    }

    public ArrayList<ChecklistSuggestion> addRecipeSuggestions(ArrayList<ChecklistSuggestion> recipes) {
        ArrayList<ChecklistSuggestion> items = new ArrayList<>();
        items.add(getAddItemHeader());
        items.addAll(lastItems);
        // Offline, the list holds only the header and the product matches, and the recipe
        // suggestions are dropped.
        if (isOnline()) {
            items.add(getFindRecipesHeader());
            items.addAll(recipes);
        }
        return items;
    }

    public ArrayList<ChecklistSuggestion> getItemsForAutoComplete(String term, ArrayList<ChecklistSuggestion> recipes) {
        ArrayList<ChecklistSuggestion> items = new ArrayList<>();
        items.add(getAddItemHeader());
        items.addAll(getSuggestionsForTerm(term));
        // The find-recipes header is added only when a network is active. Recipe rows themselves
        // are added later by addRecipeSuggestions.
        if (isOnline()) {
            items.add(getFindRecipesHeader());
        }
        lastTerm = term;
        return items;
    }

    private ChecklistSuggestion getAddItemHeader() {
        ChecklistSuggestion addItemHeader = new ChecklistSuggestion();
        addItemHeader.headerText = cxt.getString(R.string.autocomplete_additem);
        addItemHeader.type = ChecklistSuggestion.TYPE_ADD_ITEM;
        return addItemHeader;
    }

    private ChecklistSuggestion getFindRecipesHeader() {
        ChecklistSuggestion findRecipeHeader = new ChecklistSuggestion();
        findRecipeHeader.headerText = cxt.getString(R.string.autocomplete_findrecipe);
        findRecipeHeader.type = ChecklistSuggestion.TYPE_SEARCH_RECIPE;
        return findRecipeHeader;
    }

    public boolean isOnline() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network. A network that is still connecting
        // also counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return true;
        else
            return false;
    }

}
