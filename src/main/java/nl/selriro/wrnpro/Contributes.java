/*
 * Shows a static contributes screen with its title; all other behaviour comes from the base
 * activity.
 */
package nl.selriro.wrnpro;

import android.os.Bundle;

import nl.selriro.wrnpro.activities.BasicActivity;

public class Contributes extends BasicActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contributes);
		setTitle(R.string.CONTRIBUTES);
	}
}
