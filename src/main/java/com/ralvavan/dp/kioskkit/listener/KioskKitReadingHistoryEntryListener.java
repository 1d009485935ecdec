/*
 * Callback for a page of reading-history entries, identified by its offset and limit.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import java.util.List;

public interface KioskKitReadingHistoryEntryListener
{
    void onUserDataRetrieved(int offset, int limit, List<ReadingHistoryEntry> entries);
}
