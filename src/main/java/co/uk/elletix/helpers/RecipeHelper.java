/*
 * Connects a recipe adapter to a grid or to a list. Both constructors start the adapter empty, and
 * callers fill it through addRecipes. In the grid form, a tap opens RecipeViewActivity for a
 * result with a RecipeNavItem built from the recipe. A long press there toggles the recipe on the
 * current checklist through ChecklistHelper and shows a toast. The list form only opens recipes on
 * tap.
 */
package co.uk.elletix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import co.uk.elletix.activity.RecipeViewActivity;
import co.uk.elletix.adapters.RecipeAdapter;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.NavItem;
import co.uk.elletix.models.RecipeNavItem;
import co.uk.elletix.models.RecipeSmall;
import co.uk.elletix.view.ListView;

import com.quavaza.whisk.R;

import java.util.ArrayList;

public class RecipeHelper {

    GridView grid;
    Activity activity;
    Context cxt;
    RecipeAdapter recipeAdapter;
    Checklist currentList;
    ChecklistHelper helper;

    public RecipeHelper(Context cxt, GridView grid){

        this.grid = grid;
        this.cxt = cxt;
        // cxt must be an Activity, because both constructors cast it and launch activities from
        // it.
        activity = (Activity)cxt;
        helper = new ChecklistHelper(cxt);
        // The current checklist is read once, when the helper is constructed.
        currentList = helper.getCurrentChecklist();
        ArrayList<RecipeSmall> recipes = new ArrayList<RecipeSmall>();
        recipeAdapter = new RecipeAdapter(cxt, 2, recipes);
        grid.setAdapter(recipeAdapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // helper.killDb runs on every tap, before the recipe screen starts.
                helper.killDb();

                final RecipeSmall recipe = getRecipe(pos);

                Intent recipe_view = new Intent(cxt, RecipeViewActivity.class);
                // The receiving activity must read this same "nav_item" key; the result comes back
                // to the host's onActivityResult with request code 1.
                recipe_view.putExtra("nav_item", navFromRecipe(recipe));
                ((Activity) cxt).startActivityForResult(recipe_view, 1);
            }
        });

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                final RecipeSmall recipe = getRecipe(pos);
                String message = "";

                // The toggle is keyed by recipe url. A recipe already on the list is deleted and
                // the toast says removed; otherwise it is added. The toast text is the title, a
                // space, then the message.
                if (helper.isRecipeOnCurrentChecklist(recipe.url)) {
                    helper.deleteRecipe(recipe.url);
                    message = cxt.getResources().getString(R.string.removed_from_list);
                } else {
                    helper.addRecipe(recipe);
                    message = cxt.getResources().getString(R.string.added_to_list);
                }
                Toast.makeText(cxt, recipe.getTitle() + " " + message, Toast.LENGTH_SHORT).show();

                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });


    }

    public NavItem navFromRecipe(RecipeSmall r){
        return new RecipeNavItem(r);
    }


    public RecipeAdapter getAdapter(){

        return recipeAdapter;
    }

    /**
     * In this form helper, grid and currentList are not assigned, and a tap only opens the recipe.
     */
    public RecipeHelper(Context cxt, ListView list){

       this.cxt = cxt;
       activity = (Activity)cxt;
       ArrayList<RecipeSmall> recipes = new ArrayList<RecipeSmall>();
       recipeAdapter = new RecipeAdapter(cxt, 2, recipes);
       list.setAdapter(recipeAdapter);

       list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                RecipeSmall recipe = getRecipe(pos);
               Intent recipe_view = new Intent(cxt, RecipeViewActivity.class);
               recipe_view.putExtra("nav_item", navFromRecipe(recipe));
               ((Activity)cxt).startActivityForResult(recipe_view, 1);
           }
       });





    }

    public RecipeSmall getRecipe(int pos){
        // pos must be a valid adapter position, because it is passed straight to getItem.
        return recipeAdapter.getItem(pos);
    }

    public void addRecipes(ArrayList<RecipeSmall> recipes){

        // Appends to the adapter's existing items, then notifies so the attached view redraws.
        recipeAdapter.addAll(recipes);
        recipeAdapter.notifyDataSetChanged();
    }

}
