/*
 * A callback pair: doWork, plus changePassword, which returns a boolean result to its caller.
 */
package ua.landefen.quiktrak.Interface;

public interface FragmentInteface {
    void doWork();

    boolean changePassword();
}
