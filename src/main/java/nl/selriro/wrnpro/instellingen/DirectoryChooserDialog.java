package nl.selriro.wrnpro.instellingen;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import nl.selriro.wrnpro.R;

public class DirectoryChooserDialog {

	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	private final Context ctx;
	private final ChosenDirectoryListener listener;

	public DirectoryChooserDialog(Context ctx, ChosenDirectoryListener listener) {
		this.ctx = ctx;
		this.listener = listener;
	}

	// Begin in startDir; bestaat die map niet (leeg, verouderd of "niet gebruikt"), dan in de opslaglocatie
	public void chooseDirectory(String startDir) {
		File dir = new File(startDir);
		if (!dir.isDirectory())
			dir = new File(new Settings(ctx).getSDCard());
		if (!dir.isDirectory())
			dir = ctx.getExternalFilesDir(null);
		showDir(dir);
	}

	// Toont de submappen van dir, met ".." om een map omhoog te gaan; OK kiest dir zelf
	private void showDir(final File dir) {
		final ArrayList<String> names = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					names.add(f.getName());
		Collections.sort(names);
		final File parent = dir.getParentFile();
		if (parent != null)
			names.add(0, "..");

		new AlertDialog.Builder(ctx)
				.setTitle(dir.getAbsolutePath())
				.setItems(names.toArray(new String[0]), (dialog, which) ->
						showDir((parent != null && which == 0) ? parent : new File(dir, names.get(which))))
				.setPositiveButton(R.string.OK, (dialog, which) -> listener.onChosenDir(dir.getAbsolutePath()))
				.setNegativeButton(R.string.CANCEL, null)
				.show();
	}
}
