/*
 * Holds one navigation menu entry: an icon resource and title for a normal item, or a title-only
 * divider.
 */
package syvovex.lowbatteryalertremover;

/**
 * Items for the navigation menu
 *
 */
public class DrawerItem {
	private int iconRes;
	private String title;
	private boolean divider = false;

	public DrawerItem(int iconRes, String title) {
		this.iconRes = iconRes;
		this.title = title;
	}
	public DrawerItem(String title) {
		// Dividers store -1 as the icon, which DrawerAdapter never reads because it skips the icon
		// row for dividers.
		this(-1, title);
		divider = true;
	}
	public int getIconRes() {
		return iconRes;
	}
	public boolean isDivider() {
		return divider;
	}
	public String getTitle() {
		return title;
	}
}
