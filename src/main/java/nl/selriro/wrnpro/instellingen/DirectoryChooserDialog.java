package nl.selriro.wrnpro.instellingen;

import android.content.Context;

// TODO placeholder, being written
public class DirectoryChooserDialog {
  public interface ChosenDirectoryListener { void onChosenDir(String chosenDir); }
  public DirectoryChooserDialog(Context ctx, ChosenDirectoryListener listener) { }
  public void chooseDirectory(String dir) { }
}
