/*
 * Background worker that, for intents with the getrecipe category, URL-encodes the recipe id into
 * the details path, fetches and parses the Recipe and attaches it to a broadcast. The broadcast is
 * sent after every intent, and carries no recipe when the category is absent or loading fails.
 */
package co.uk.elletix.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import co.uk.elletix.data.API;
import co.uk.elletix.helpers.GsonHelper;
import co.uk.elletix.models.Recipe;

import com.google.gson.Gson;

import java.net.URLEncoder;

public class RecipeService extends IntentService {


	Context c;

	// Recipe param keys
	public static final String PARAM_RECIPE_ID = "recipeid";
	public static final String PARAM_RECIPE = "recipe";
	public static final String CAT_GETRECIPE = "getrecipe";
	
	Intent i;
	
	Intent broadcastIntent;
	Gson gson;
	
	public RecipeService() {
		super("RecipeService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		c = this;
		i = intent;
		gson = GsonHelper.getWithExpose();
		
		broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.setAction("co.uk.whisk.api.gotrecipe");
		
		
		
		if(intent.hasCategory(CAT_GETRECIPE)){
			getRecipe();
		}
		
		
		
		sendBroadcast(broadcastIntent);
	}
	
	private void getRecipe(){
		
		try {
			String recipeId = i.getStringExtra(PARAM_RECIPE_ID);
			
			String path = "v2/recipes/%s/details";
			// Encoding keeps the id one path segment: an id of "a b" becomes a+b, giving
			// v2/recipes/a+b/details. A missing id throws here and the catch leaves the broadcast
			// without a recipe.
			recipeId = URLEncoder.encode(recipeId,"utf-8");
			path = String.format(path, recipeId);
			String data = API.getData(c, path);
			final Recipe recipe = gson.fromJson(data, Recipe.class);
			
			broadcastIntent.putExtra(PARAM_RECIPE, recipe);
			
			
		
		} catch (Exception e) {
		
			e.printStackTrace();
		}
		
		
	}
	
	
	

}
