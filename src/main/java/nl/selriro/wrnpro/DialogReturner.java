/*
 * Callback interface that hands back the dialog's id and a confirm value as two ints.
 */
package nl.selriro.wrnpro;

public interface DialogReturner {
    void onConfirmDialog(int id, int confirm);
}
