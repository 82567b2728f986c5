/*
 * Fills a GridView with ten made-up recipes built in onCreateView and binds each cell's title and
 * site name through an adapter that reuses cell views via a holder.
 */
package co.uk.elletix.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import co.uk.elletix.models.Recipe;
import co.uk.elletix.models.Site;
import co.uk.elletix.view.TextView;

import com.quavaza.whisk.R;

import java.util.ArrayList;

public class TestGrid extends Fragment {

	private View v;
	private LayoutInflater inflater;
	private GridView gvGrid;
	private GridAdapter adapter;
	private ProgressBar pbLoading;
	/**
	 * Owned by the fragment and read by the adapter by position; it is refilled on every
	 * onCreateView.
	 */
	private ArrayList<Recipe> recipe = new ArrayList<Recipe>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.inflater = inflater;

		v = inflater.inflate(R.layout.fragment_test_gridview, null);

		// The fragment outlives its view, so the recipes of an earlier view go first.
		recipe.clear();
		// Each title starts with its index, 0 to 9, so cells can be told apart.
		for(int i =0; i < 10; i++){
			Recipe r = new Recipe();
			r.setTitle(i + " Test title which is really long for some reason to test how well this works.");
			Site s = new Site();
			s.setName("Test Network");
			r.setSite(s);

			recipe.add(r);
		}

		gvGrid = (GridView) v.findViewById(R.id.gvGrid);

		adapter = new GridAdapter();

		gvGrid.setAdapter(adapter);





		return v;
	}

	 private class GridAdapter extends BaseAdapter {
	        @Override
	        public int getCount() {
	            return recipe.size();
	        }
	        
	        @Override
	        public Object getItem(int position) {
	            return recipe.get(position);
	        }
	        
	        @Override
	        public long getItemId(int position) {
	            // Positions double as ids, since the list items carry no id of their own.
	            return position;
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	// A new cell is inflated once and its four child views cached in the tag; recycled
	        	// cells skip the lookups and reuse the holder.
	        	GridHolder holder;
	        	if (convertView == null) {
					holder = new GridHolder();
					convertView = inflater.inflate(R.layout.griditem_recipe, null);
					holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
					holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
					holder.publisherName = (TextView) convertView.findViewById(R.id.tvPublisherName);
					holder.publisherImage = (ImageView) convertView.findViewById(R.id.ivPublisherLogo);
					convertView.setTag(holder);
				} else {
					holder = (GridHolder) convertView.getTag();
				}

	            Recipe item = recipe.get(position);
	            holder.title.setText(item.getTitle());
	            // getSite must be non-null; every recipe built above has a site set.
	            holder.publisherName.setText(item.getSite().getName());
	            
	            return convertView;
	        }
	        
	        private class GridHolder {
	        	TextView title;
	        	ImageView image;
	        	TextView publisherName;
	        	ImageView publisherImage;
	        }
	    }

}
