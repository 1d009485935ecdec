package com.ralvavan.storekit.view.recyclerview;

import android.graphics.Point;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewAdapterUtils {
    /**
     * Update the items list with the data from the list of new items from the position start up to the position end
     * @param observer the observer notified of every change
     * @param originalList the list to update
     * @param newData the new items to add ;
     *                remember that if an item already exists at the position start and end, he won't be updated (merge)
     * @param start start position
     * @param end end position
     */
     public static <T> void updateItems(RecyclerView.AdapterDataObserver observer, List<T> originalList, List<T> newData, int start, int end) {
        /** Update the the items from start up to end with the data of the new items */
        List<T> originalListToUpdate = new ArrayList<>(originalList.subList(start, end));
        List<T> itemsToRemove = new ArrayList<>(originalListToUpdate);   // new list containing all the items to replace
        List<T> itemsToAdd = new ArrayList<>(newData);   // new list containing all the new items to add
        itemsToRemove.removeAll(newData);   // keep only the displayed items that are not in the new data
        itemsToAdd.removeAll(originalListToUpdate);  // remove the item that is already in the displayed list
        int maxItemToUpdate = Math.max(itemsToAdd.size(), itemsToRemove.size());
        for (int i = 0; i < maxItemToUpdate; i++) {
            int positionToRemove = -1;
            if (itemsToRemove.size() > i) {
                positionToRemove = originalListToUpdate.indexOf(itemsToRemove.get(i));
            }
            if (positionToRemove >= 0 && itemsToAdd.size() > i) {
                /** The item is removed and replaced by a new one */
                originalList.set(start + positionToRemove, itemsToAdd.get(i));
                observer.onItemRangeChanged(start + positionToRemove, 1);
            } else if (positionToRemove < 0 && itemsToAdd.size() > i) {
                /** The new item is inserted at its position in the new data,
                 * or at the end of the list if that position is beyond it */
                T item = itemsToAdd.get(i);
                int itemIndex = newData.indexOf(item);

                originalList.add(
                        Math.min(start + itemIndex, originalList.size())
                        , item);
                observer.onItemRangeInserted(start + itemIndex, 1);
            } else if (positionToRemove >= 0 && itemsToAdd.size() <= i) {
                /** The item is removed */
                originalList.remove(start + positionToRemove);
                originalListToUpdate.remove(positionToRemove);  // don't mess up the position order
                observer.onItemRangeRemoved(start + positionToRemove, 1);
            }
        }

         /** Change position */
        List<Point> positionsToUpDateList = new ArrayList<>(originalListToUpdate.size());
        for (int i = 0; i < newData.size() && start + i < originalList.size(); i++) {
            T currentItemFromNewList = newData.get(i);
            if (!currentItemFromNewList.equals(originalList.get(start + i))) {
                int previousIndexOfCurrentItemItem = originalList.indexOf(currentItemFromNewList);
                if (previousIndexOfCurrentItemItem >= 0) {
                    originalList.remove(previousIndexOfCurrentItemItem);
                }
                originalList.add(
                        Math.min(start + i, originalList.size())
                        , currentItemFromNewList);
                positionsToUpDateList.add(new Point(previousIndexOfCurrentItemItem, start + i));
            }
        }

        for (Point currentPositionToMove : positionsToUpDateList) {
            observer.onItemRangeMoved(currentPositionToMove.x, currentPositionToMove.y, 1);
        }
    }

    /**
     * Update the items list by adding the data from the list of new items at the end of the list
     * @param observer the observer notified of the insertion
     * @param originalList the list to update
     * @param newItemsToAdd the new items to add
     */
    public static <T> void updateItemsWithMerge(RecyclerView.AdapterDataObserver observer, List<T> originalList, List<T> newItemsToAdd) {
        /** merge the items (add new items from the end of the list) */
        if (newItemsToAdd != null && newItemsToAdd.size() > 0) {
            int insertPosition = originalList.size();
            originalList.addAll(newItemsToAdd);
            observer.onItemRangeInserted(insertPosition, newItemsToAdd.size());
        }
    }

}
