/*
 * Empty FileProvider subclass; all its behaviour comes from androidx FileProvider.
 */
package nl.selriro.wrnpro.domein;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
