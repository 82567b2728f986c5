/*
 * Supplies navigation rows from a list of NavItem, each with a title and an icon. A row's look
 * follows the item's selected flag: an active icon and green text when selected, the normal icon
 * and dark grey text otherwise. deselectAll clears every flag but does not call
 * notifyDataSetChanged, so rows only redraw when the list next refreshes.
 */
package co.uk.elletix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.elletix.models.NavItem;

import com.quavaza.whisk.R;

import java.util.ArrayList;

public class NavAdapter extends BaseAdapter {
	private final ArrayList<NavItem> items;
    private LayoutInflater inflater;
    private Context cxt;


    public NavAdapter(Context cxt, ArrayList<NavItem> items)
    {
        this.items = items;
        this.cxt = cxt;
        this.inflater = LayoutInflater.from( cxt );
    }
    
    public void deselectAll() {
    	for(NavItem item : items) {
    		item.selected = false;
    	}
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public NavItem getItem( int position )
    {
        return items.get( position );
    }

    @Override
    public long getItemId( int position )
    {
        // Ids are positions, so an id only identifies a row while the list is not reordered.
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.listitem_nav, null);

			holder = new ListItem();
			holder.tvName = (TextView)convertView.findViewById(R.id.tvNavName);
			holder.image = (ImageView)convertView.findViewById(R.id.navImage);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ListItem)convertView.getTag();
		}

		NavItem data = getItem(position);
		holder.tvName.setText(data.getNavTitle());
		// Both branches set the icon and the colour because a recycled row still carries the
		// previous item's state.
		if(data.selected) {
			holder.image.setImageResource(data.imageActiveResource);
			holder.tvName.setTextColor(cxt.getResources().getColor(R.color.whisk_green));
		} else {
			holder.image.setImageResource(data.imageResource);
			holder.tvName.setTextColor(cxt.getResources().getColor(R.color.darker_grey));
		}
		return convertView;
	}

    /**
     * Holds the row's views so findViewById runs only when a row is inflated.
     */
    public class ListItem
    {
        public TextView tvName;
        public ImageView image;
    }
}
