/*
 * A single doWork callback that a host calls to trigger the implementer's action.
 */
package ua.landefen.quiktrak.Interface;

public interface AssetItemDescriptionInterface {
    void doWork();
}
