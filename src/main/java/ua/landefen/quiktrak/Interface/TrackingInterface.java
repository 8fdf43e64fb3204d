/*
 * A single no-argument callback that starts tracking in the implementing component.
 */
package ua.landefen.quiktrak.Interface;

public interface TrackingInterface {
    void startTracking();
}
