/*
 * Gives access to an AssetAdapter and a request to refresh its list.
 */
package ua.landefen.quiktrak.Interface;

import ua.landefen.quiktrak.Adapters.AssetAdapter;

public interface HomeInterface {
    AssetAdapter getAdapter();

    void refreshList();
}
