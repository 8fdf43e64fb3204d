/*
 * Holds the server base URL, read once when the class loads.
 */
package ua.landefen.quiktrak.Network;

public class NetworkConsts {
    // The tracking server; the quiktrak.server setting points the app at another one.
    public static final String BASE_URL = System.getProperty("quiktrak.server", "https://new.tracker.example");
}
