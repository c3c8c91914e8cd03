/*
 * Contract for an object that can show and hide a wait indicator.
 */
package nl.selriro.wrnpro;

public interface PbWaitInterface {
    void showWait();
    void hideWait();
}
