/*
 * Callback interface that hands back an option and a confirm value as two ints.
 */
package nl.selriro.wrnpro;

public interface DialogReturner {
    void onConfirmDialog(int option, int confirm);
}
