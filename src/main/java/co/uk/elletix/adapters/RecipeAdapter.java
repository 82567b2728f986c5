/*
 * Shows RecipeSmall items either as grid cells or as list rows. The viewType passed in picks the
 * layout: 2 gives listitem_recipe2, and any other value gives griditem_recipe. getView reuses
 * holders and loads the first image through AQuery. It also sets the title and shows or hides the
 * site block. clear empties the list given to the constructor and refreshes the view.
 */
package co.uk.elletix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.uk.elletix.models.RecipeSmall;

import com.androidquery.AQuery;
import com.quavaza.whisk.R;

import java.util.ArrayList;

public class RecipeAdapter extends ArrayAdapter<RecipeSmall> {
    Context cxt;
    ArrayList<RecipeSmall> recipes;
    /**
     * Fixed for the adapter's lifetime, so every row and every recycled view shares one layout.
     */
    int viewType;
    Bitmap preLoader;

    public RecipeAdapter(Context context, int viewType, ArrayList<RecipeSmall> values) {
        super(context, viewType, values);
        this.cxt = context;
        this.recipes = values;
        this.viewType = viewType;
        preLoader = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_recipe_image_placeholder);
    }

    @Override
    public void clear() {
        // Empties the same list object that was passed to the constructor, then tells the list
        // view to redraw.
        recipes.clear();
        notifyDataSetChanged();
    }

    static class ListItem {
        RecipeSmall recipe;
        ImageView recipeImage, publisherImage;
        TextView recipeName;
        TextView publisherName;
        TextView siteName;
        LinearLayout siteInfo;
    }

    /**
     * Example: a viewType of 2 returns listitem_recipe2, while 0 or 1 falls through to the default
     * and keeps griditem_recipe.
     */
    int getLayoutResId() {
        int viewResourceId = R.layout.griditem_recipe;

        switch (viewType) {
            case 2:
                viewResourceId = R.layout.listitem_recipe2;
                break;
            default:
                break;
        }
        return viewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the layout according to the view type
        ListItem viewHolder;

        if (convertView == null) {

            // well set up the ViewHolder
            LayoutInflater inflater = (LayoutInflater) cxt
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ListItem();
            // Layout is chosen by getLayoutResId, so a row's views depend on viewType and not on
            // the item.
            convertView = inflater.inflate(getLayoutResId(), null);
            viewHolder.recipeName = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.recipeImage = (ImageView) convertView.findViewById(R.id.ivImage);
            viewHolder.publisherName = (TextView) convertView.findViewById(R.id.siteNameText);
            viewHolder.publisherImage = (ImageView) convertView.findViewById(R.id.siteImage);
            viewHolder.siteInfo = (LinearLayout) convertView.findViewById(R.id.siteLayout);

            // store the holder with the view.
            convertView.setTag(viewHolder);
        } else {
            // we've just avoided calling findViewById() on resource everytime
            // just use the viewHolder
            viewHolder = (ListItem) convertView.getTag();
        }

        RecipeSmall rowItem = recipes.get(position);
        viewHolder.recipe = rowItem;
        AQuery aq = new AQuery(convertView);

        // Only the first image is loaded, and only when the recipe has at least one. The 0.8F
        // ratio makes the image's height 80% of its width.
        if (viewHolder.recipe.getImages().size() > 0) {
            String url = viewHolder.recipe.getImages().get(0);
            aq.id(viewHolder.recipeImage).image(url, true, true, 0, R.drawable.no_recipe_image_placeholder, preLoader, AQuery.FADE_IN_NETWORK, 0.8F);
        }

        aq.id(viewHolder.recipeName).text(rowItem.getTitle());

        // With no site the whole site layout is GONE, so the row collapses. Otherwise it is set
        // VISIBLE again, because a recycled row may have been hidden.
        if (rowItem.getSite() != null) {
            viewHolder.siteInfo.setVisibility(View.VISIBLE);
            aq.id(viewHolder.publisherName).text(rowItem.site.displayName);
        } else {
            viewHolder.siteInfo.setVisibility(View.GONE);
        }
        return convertView;
    }
}
