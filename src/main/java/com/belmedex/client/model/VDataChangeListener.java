/*
 * Callback that VDataStore.sendDataChangeNotify calls with the changed data.
 */
package com.belmedex.client.model;

public interface VDataChangeListener {
    public void onDataChange(Object data);
}
