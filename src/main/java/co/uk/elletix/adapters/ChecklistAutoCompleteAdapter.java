/*
 * Backs the checklist's autocomplete dropdown with four kinds of suggestion. Items and recipes are
 * drawn as title rows with an image view, and add-item and search-recipe entries are drawn as
 * header rows that quote the text currently typed. The caller keeps currentText current through
 * setText, and binding each header copies that text into the suggestion's title. The list passed
 * in is held both by the superclass and by the public items field, so both see the same contents.
 */
package co.uk.elletix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import co.uk.elletix.models.ChecklistSuggestion;
import co.uk.elletix.view.TextView;

import com.androidquery.AQuery;
import com.quavaza.whisk.R;

import java.util.ArrayList;

public class ChecklistAutoCompleteAdapter extends ArrayAdapter<ChecklistSuggestion> {
    /**
     * Reported as the view type count; every suggestion type must be below it.
     */
    private final int TYPE_MAX_COUNT = 5;
    public ArrayList<ChecklistSuggestion> items;
    public String currentText;
    private Activity activity;
    private LayoutInflater mInflater = null;

    /**
     * The context is cast to Activity, so it must be one.
     */
    public ChecklistAutoCompleteAdapter(Context cxt, String text, ArrayList<ChecklistSuggestion> items) {
        super(cxt, 0, items);
        this.activity = (Activity) cxt;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        currentText = text;
        this.items = items;
    }

    @Override
    public ChecklistSuggestion getItem(int pos) {
        return items.get(pos);
    }

    public void setText(String txt) {
        this.currentText = txt;
    }

    public String getText() {
        return this.currentText;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Suggestion types double as view types, so ListView only recycles a row into one of the same
     * kind.
     */
    @Override
    public int getItemViewType(int position) {
        ChecklistSuggestion item = getItem(position);
        return item.type;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ChecklistSuggestion item = getItem(pos);

        ViewHolder holder;

        // Item and recipe rows share the image layout, and both header kinds share the header
        // layout; the holder keeps the lookups for later rebinds.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (item.type) {
                case ChecklistSuggestion.TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.autocomplete_checklist_suggestion, parent, false);
                    holder.title = (TextView) convertView.findViewById((R.id.tvTitle));
                    holder.image = (ImageView) convertView.findViewById((R.id.ivImage));
                    break;
                case ChecklistSuggestion.TYPE_RECIPE:
                    convertView = mInflater.inflate(R.layout.autocomplete_checklist_suggestion, parent, false);
                    holder.title = (TextView) convertView.findViewById((R.id.tvTitle));
                    holder.image = (ImageView) convertView.findViewById((R.id.ivImage));
                    break;
                case ChecklistSuggestion.TYPE_ADD_ITEM:
                    convertView = mInflater.inflate(R.layout.autocomplete_checklist_header, parent, false);
                    holder.title = (TextView) convertView.findViewById((R.id.tvTitle));
                    break;
                case ChecklistSuggestion.TYPE_SEARCH_RECIPE:
                    convertView = mInflater.inflate(R.layout.autocomplete_checklist_header, parent, false);
                    holder.title = (TextView) convertView.findViewById((R.id.tvTitle));
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AQuery aq = new AQuery(convertView);
        switch (item.type) {
            // Plain items hide the image view that recipe rows show.
            case ChecklistSuggestion.TYPE_ITEM:
                holder.title.setText(item.title);
                holder.image.setVisibility(View.GONE);
                aq.id(holder.image).image("", true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, 1);
                break;

            case ChecklistSuggestion.TYPE_RECIPE:
                holder.title.setText(item.title);
                holder.image.setVisibility(View.VISIBLE);
                aq.id(holder.image).image(item.imageUrl, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, 1);
                break;

            case ChecklistSuggestion.TYPE_SEARCH_RECIPE:
                setHeaderView(item, holder);
                break;

            case ChecklistSuggestion.TYPE_ADD_ITEM:
                setHeaderView(item, holder);
                break;
        }

        return convertView;
    }

    /**
     * Copies the typed text into the suggestion's title, so choosing the header yields that text,
     * and shows headerText followed by the text in double quotes; typed milk becomes headerText
     * then "milk". A null text gives a blank header.
     */
    private void setHeaderView(ChecklistSuggestion item, ViewHolder holder) {
        String header;
        item.title = currentText;
        header = (currentText == null) ? "" : (item.headerText + "\"" + currentText + "\"");
        holder.title.setText(header);
    }

    /**
     * Holds the views looked up once per row view.
     */
    public static class ViewHolder {

        public ImageView image;
        public TextView title;
    }
}
