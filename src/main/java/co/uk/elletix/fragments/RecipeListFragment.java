/*
 * A grid fragment created from either a search query or a ready list of recipes, each kept in its
 * arguments. While its view exists it listens for recipe-list broadcasts: a receiver is registered
 * in onCreateView and unregistered in onDestroyView. That pairing is what keeps each view's
 * receiver from outliving it.
 */
package co.uk.elletix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.uk.elletix.models.Recipe;

import java.util.ArrayList;

public class RecipeListFragment extends  BaseGridFrag {

	View v;
	LayoutInflater inflater;
	ViewGroup container;
	RecipeResponseReceiver receiver;
	Recipe recipe;
	
	public static RecipeListFragment newInstance(String query) {
		RecipeListFragment f = new RecipeListFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putSerializable("query", query);
		f.setArguments(args);

		return f;
	}
	public static RecipeListFragment newInstance(ArrayList<Recipe> recipes) {
		RecipeListFragment f = new RecipeListFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putSerializable("recipes", recipes);
		f.setArguments(args);

		return f;
	}
	
	public String getRecipeQuery() {
		return getArguments().getString("query");
	}
	
	/**
	 * Returns null when the "recipes" argument is absent or reading it throws.
	 */
	public ArrayList<Recipe> getRecipes() {
		ArrayList<Recipe> recipes = null;
		try {
		recipes = (ArrayList<Recipe>) getArguments().get("recipes");
		} catch(Exception e){
			
		}
		return recipes;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.inflater = inflater;
		this.container = container;

		// The filter matches the recipe-list action together with the default category.
		IntentFilter filter = new IntentFilter(RecipeResponseReceiver.ACTION_RESP); 
		filter.addCategory(android.content.Intent.CATEGORY_DEFAULT); 
		receiver = new RecipeResponseReceiver(); 
		// A new receiver is registered on every onCreateView call, and unregistered when the view
		// goes.
		cxt.registerReceiver(receiver, filter); 
		
		String query = getRecipeQuery();
		
		return getView();
	}

	@Override
	public void onDestroyView() {
		// This unregisters the receiver registered by the matching onCreateView.
		cxt.unregisterReceiver(receiver);
		super.onDestroyView();
	}
	
	
	public class RecipeResponseReceiver extends BroadcastReceiver {

		public static final String ACTION_RESP ="co.uk.whisk.api.recipelist";
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	
	}
	
}
