/*
 * Holds one drawer entry: an id, a title stored as returned by F.Hoofdletter, an icon resource id
 * and an enabled flag.
 */
package nl.selriro.wrnpro.slidingmenu;

import nl.selriro.wrnpro.F;

public class NavItem {
    public int id;
    public String title;
    public int icon;
    public boolean enabled;

    /**
     * Items built without a flag start enabled.
     */
    public NavItem(int id, String title, int icon) {
        this.id = id;
        this.title = F.Hoofdletter(title);
        this.icon = icon;
        this.enabled = true;
    }

    public NavItem(int id, String title, int icon, boolean enabled) {
        this.id = id;
        this.title = F.Hoofdletter(title);
        this.icon = icon;
        this.enabled = enabled;
    }
}
