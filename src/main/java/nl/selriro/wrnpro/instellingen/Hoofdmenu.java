/*
 * Shows the settings main menu as a list of four rows, each with an icon and a label. Tapping a
 * row opens the matching settings page by starting an intent that carries only an action string.
 * The row's NavItem id picks the action, so the ids given to the NavItems must line up with the
 * positions in actions.
 */
package nl.selriro.wrnpro.instellingen;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import nl.selriro.wrnpro.R;
import nl.selriro.wrnpro.activities.BasicActivity;
import nl.selriro.wrnpro.slidingmenu.DrawerListAdapter;
import nl.selriro.wrnpro.slidingmenu.NavItem;

public class Hoofdmenu extends BasicActivity {

	// De vier pagina's van Instellingenscherm, gekozen via de action van de intent
	private final String[] actions = {"nl.selriro.wrnpro.ACCOUNT", "nl.selriro.wrnpro.LOCATION",
			"nl.selriro.wrnpro.SOORTEN", "nl.selriro.wrnpro.GEBRUIK"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hoofdmenu);

		ArrayList<NavItem> navItems = new ArrayList<>();
		navItems.add(new NavItem(0, getString(R.string.pref_account), R.drawable.info));
		navItems.add(new NavItem(1, getString(R.string.pref_locatie), R.drawable.ic_current_location));
		navItems.add(new NavItem(2, getString(R.string.pref_soorten), R.drawable.ic_list_light));
		navItems.add(new NavItem(3, getString(R.string.pref_gebruik), R.drawable.edit));

		ListView lvMenu = findViewById(R.id.lvMenu);
		lvMenu.setAdapter(new DrawerListAdapter(ctx, navItems));
		lvMenu.setOnItemClickListener((parent, view, position, id) -> {
			NavItem item = navItems.get(position);
			// No component is set, so Android picks the receiving activity from the action alone.
			// An id outside 0 to 3 would run past the end of actions.
			startActivity(new Intent(actions[item.id]));
		});
	}
}
