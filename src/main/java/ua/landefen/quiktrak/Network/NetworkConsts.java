package ua.landefen.quiktrak.Network;

public class NetworkConsts {
    public static final String BASE_URL = "http://new.tracker.example";
}
