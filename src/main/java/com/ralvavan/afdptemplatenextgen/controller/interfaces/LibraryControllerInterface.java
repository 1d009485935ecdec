/*
 * Declares the library controller's paging calls and its title lookup, on top of the titles
 * controller contract. Results come back through the nested listener types, and paging also
 * reports whether more pages remain.
 */
package com.ralvavan.afdptemplatenextgen.controller.interfaces;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.data.StoreKitItem;

import java.util.List;

public interface LibraryControllerInterface extends TitlesControllerInterface {


  public interface PaginatedListener {
    void onIssueListGot(List<StoreKitItem> issueList, int outputFlags);

    void onMoreToLoadChanged(boolean moreToLoad);
  }

  public interface LibraryTitleListener {
    void onTitleGot(Title title, ConnectionError connectionError);
  }

  void getNextPage(String titleId, int limit, PaginatedListener listener);

  void getAllPreviousPages(String titleId, int numberOfPreviousPage, PaginatedListener listener);


  void getTitle(String titleId, LibraryTitleListener listener);
}
