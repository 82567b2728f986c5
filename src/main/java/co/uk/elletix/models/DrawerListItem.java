/*
 * Rows of the navigation drawer list. Each subclass reports a view type and builds or reuses a row
 * view. It keeps its child views in a holder stored as the view's tag, so reused rows skip
 * findViewById. A non-null convertView must come from the same subclass, because its tag is cast
 * to that subclass's holder.
 */
package co.uk.elletix.models;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavaza.whisk.R;

public abstract class DrawerListItem {

	/**
	 * The values used are 0 for nav items, 1 for nav list items and 2 for headings.
	 */
	public abstract int getViewType();

	public abstract View getView(LayoutInflater inflater, View convertView);

	public static class DrawerHeadingItem extends DrawerListItem {

		/**
		 * The initial value is always replaced by the constructor.
		 */
		String headingText = "Alex rules, Sam drools";

		private class HeaderHolder {
			private TextView title;
		}

		public DrawerHeadingItem(String title) {

			headingText = title;
		}

		@Override
		public int getViewType() {

			return 2;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {

			HeaderHolder holder;

			if (convertView == null) {
				holder = new HeaderHolder();

				// Inflated without a parent, so the view is not attached here.
				convertView = inflater.inflate(R.layout.listitem_nav_heading, null);
				holder.title = (TextView) convertView.findViewById(R.id.tvTitle);

				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}
			// The text is set on both paths, since a reused view may show another heading.
			holder.title.setText(headingText);
			return convertView;
		}
	}

	public static class DrawerNavItem extends DrawerListItem {
		public NavItem data;

		public class ListItem {
			public TextView tvName;
			public ImageView image;
		}

		public DrawerNavItem(NavItem data) {

			this.data = data;
		}

		@Override
		public int getViewType() {

			return 0;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {

			ListItem holder;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.listitem_nav, null);

				holder = new ListItem();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvNavName);
				holder.image = (ImageView) convertView.findViewById(R.id.navImage);

				convertView.setTag(holder);
			} else {
				holder = (ListItem) convertView.getTag();
			}
			holder.tvName.setText(data.getNavTitle());
			// Selected items show imageActiveResource and others show imageResource.
			if (data.selected) {
				holder.image.setImageResource(data.imageActiveResource);
			} else {
				holder.image.setImageResource(data.imageResource);
			}
			return convertView;
		}

		public NavItem getData() {

			return data;
		}
	}

	public static class DrawerNavListItem extends DrawerListItem {
		public NavItem data;

		private class ListItem {
			public TextView tvName;
		}

		public DrawerNavListItem(NavItem data) {

			this.data = data;
		}

		@Override
		public int getViewType() {

			return 1;
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {

			ListItem holder;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.listitem_nav_list, null);

				holder = new ListItem();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvNavName);

				convertView.setTag(holder);
			} else {
				holder = (ListItem) convertView.getTag();
			}
			// Only the title is shown; this row has no image.
			holder.tvName.setText(data.getNavTitle());

			return convertView;
		}

		public NavItem getData() {

			return data;
		}
	}

}
