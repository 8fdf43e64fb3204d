/*
 * A single doWork callback, the same shape as the other one-method contracts.
 */
package ua.landefen.quiktrak.Interface;

public interface EditInterface {
    void doWork();
}
