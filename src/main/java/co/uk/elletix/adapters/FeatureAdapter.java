/*
 * Binds a list of Feature objects to rows of the listitem_feature layout, each showing a title and
 * at most one image. getView inflates a row or reuses a recycled one, keeping its views in a
 * ListItem holder stored as the view's tag. It then puts the row's feature into that holder before
 * calling bindListItem. bindListItem reads the holder back from the tag to set the text and start
 * an AQuery image load. The placeholder bitmap is decoded once in the constructor and shared by
 * every row.
 */
package co.uk.elletix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.elletix.models.Feature;

import com.androidquery.AQuery;
import com.quavaza.whisk.R;

import java.util.ArrayList;

public class FeatureAdapter extends ArrayAdapter<Feature> {
    private final Context context;
    private final ArrayList<Feature> features;
    /**
     * Shown in the ImageView while a network image downloads; decoding it once avoids decoding the
     * resource again for every row.
     */
    Bitmap preLoader;

    public FeatureAdapter(Context context, ArrayList<Feature> values, int listType) {
        super(context, 0, values);
        this.context = context;
        this.features = values;
        this.preLoader = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_recipe_image_placeholder);
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem viewHolder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            convertView = inflater.inflate(R.layout.listitem_feature, parent, false);

            // well set up the ViewHolder
            viewHolder = new ListItem();

            viewHolder.featureImage = (ImageView) convertView.findViewById(R.id.featureImage);
            viewHolder.featureName = (TextView) convertView.findViewById(R.id.tvTitle);

            // store the holder with the view.
            convertView.setTag(viewHolder);
        } else {
            // we've just avoided calling findViewById() on resource everytime
            // just use the viewHolder
            viewHolder = (ListItem) convertView.getTag();
        }

        // Must run before bindListItem, which reads the feature back from the view's tag rather
        // than taking it as an argument.
        viewHolder.feature = features.get(position);

        bindListItem(convertView, position);

        return convertView;
    }

    private void bindListItem(View v, int position) {
        ListItem li = (ListItem) v.getTag();
        li.featureName.setText(li.feature.getTitle());

        // Only the first image is used. A feature with no images starts no load and shows the
        // placeholder, not a recycled row's image.
        if (li.feature.images.size() > 0) {
            String url = li.feature.images.get(0);
            AQuery aq = new AQuery(v);
            // Arguments are memory cache on, file cache on, no target width, the placeholder
            // resource as fallback on failure, preLoader while loading, fade in for network loads,
            // and a height to width ratio of 1.0, which gives a square image.
            aq.id(li.featureImage).image(url, true, true, 0, R.drawable.no_recipe_image_placeholder, preLoader, AQuery.FADE_IN_NETWORK, 1.0F);
        } else {
            li.featureImage.setImageResource(R.drawable.no_recipe_image_placeholder);
        }
    }

    /**
     * Per-row cache of looked-up views plus the feature currently bound, so findViewById runs once
     * per inflated row.
     */
    static class ListItem {
        Feature feature;
        ImageView featureImage;
        TextView featureName, featureDesc;
    }


}
