/*
 * Fetches a single issue, a title, or a title's filtered and sorted issue list through the kiosk
 * issue and title managers, and hands each result to the caller's listener. A manager callback may
 * be invoked more than once, so each callback object keeps its own flag. The first invocation is
 * always passed on; after that, an invocation is passed on only if its error is neither a
 * no-connection nor a no-session error. The issue list is requested only after its title has
 * arrived, and it is delivered only if the tab id it was requested for still matches
 * _currentTabId.
 */
package com.ralvavan.afdptemplatenextgen.controller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.NextGenIssueDetailViewControllerInterface;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.IssueComparator;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NextGenIssueDetailViewController implements NextGenIssueDetailViewControllerInterface {

	private IssueManagerInterface _issueManager;
	private TitleManagerInterface _titleManager;

	/**
	 * Tab id of the latest list request. A list result for a different tab is dropped, and so is
	 * any list result that arrives after stopRequest sets this to null.
	 */
	private String _currentTabId;

	public NextGenIssueDetailViewController() {
		_issueManager = NextGenApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
		_titleManager = NextGenApplication.getInstance().getKioskKitManagerFactory().getTitleManager();
	}

	@Override
	public void getIssueById(@NonNull String issueId, final NextGenIssueDetailViewListener listener) {
		_issueManager.retrieveIssueKiosk(issueId, 259, new Callback<IssueKiosk>() {

			private boolean _alreadyNotify = false;

			@Override
			public void callback(@Nullable IssueKiosk result, int outputFlags, @NonNull ConnectionError error) {
				// Example: a first call with a no-connection error passes and sets the flag. A
				// second call with a no-connection error is then dropped, but a call with any
				// other error, or with success, still reaches the listener.
				if (!_alreadyNotify || !isConnectionError(error)) {
					_alreadyNotify = true;
					if (listener != null) {
						listener.onIssueGot(result, error);
					}
				}
			}
		});
	}

	@Override
	public void getIssuesByTitleId(@NonNull final String titleId, @NonNull final String tabId, final NextGenIssueDetailViewListener listener) {
		_currentTabId = tabId;
		_titleManager.retrieveTitleByBundleID(titleId, 259, new Callback<Title>() {

			private boolean _alreadyNotify = false;

			@Override
			public void callback(@Nullable final Title title, int outputFlags, @NonNull ConnectionError error) {
				// Only a found title starts the list request, because the title is handed to the
				// listener together with the issues.
				if (title != null && (!_alreadyNotify || !isConnectionError(error))) {
					_alreadyNotify = true;
					if (listener != null) {
						_issueManager.retrieveIssueKioskListForTitle(titleId, 259, new Callback<List<IssueKiosk>>() {

							private boolean _secondAlreadyNotify = false;

							@Override
							public void callback(@Nullable List<IssueKiosk> result, int outputFlags, @NonNull ConnectionError error) {
								if (!_secondAlreadyNotify || !isConnectionError(error)) {
									_secondAlreadyNotify = true;
									// The tab is checked when the list arrives, not when it was
									// requested, so switching tabs or calling stopRequest in
									// between discards the result.
									if (listener != null && tabId.equals(_currentTabId)) {
										List<IssueKiosk> issueListFiltered = new ArrayList<>();
										if (result != null && !result.isEmpty()) {
											for (IssueKiosk issue : result) {
												// Acquired issues are always kept; other issues are
												// kept only if they are neither sold out nor removed
												// from sale.
												if (issue.isAcquired() || (!issue.isSoldOut() && !issue.isRemoveFromSale())) {
													issueListFiltered.add(issue);
												}

											}

											if (!issueListFiltered.isEmpty()) {
												Collections.sort(issueListFiltered, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false)));
											}
										}
										// A null or empty result, or one where every issue was
										// filtered out, reaches the listener as an empty list,
										// never as null.
										listener.onIssuesGot(issueListFiltered, title, outputFlags, error);
									}
								}
							}
						});
					}
				} else if (title == null && (!_alreadyNotify || !isConnectionError(error))) {
					_alreadyNotify = true;
					if (listener != null && tabId.equals(_currentTabId)) {
						listener.onIssuesGot(new ArrayList<IssueKiosk>(), null, outputFlags, error);
					}
				}
			}
		});
	}

	@Override
	public void getTitle(String titleId, final TitleListener listener) {
		_titleManager.retrieveTitleByBundleID(titleId, 259, new Callback<Title>() {

			private boolean _alreadyNotify = false;

			@Override
			public void callback(@Nullable Title title, int outputFlags, @NonNull ConnectionError error) {
				if (!_alreadyNotify || !isConnectionError(error)) {
					_alreadyNotify = true;
					if (listener != null) {
						listener.onTitleGot(title, outputFlags);
					}
				}
			}
		});
	}

	@Override
	public void stopRequest() {
		_currentTabId = null;
	}

	/**
	 * Only these two error types count as connection errors for the repeat-suppression checks
	 * above.
	 */
	private boolean isConnectionError(ConnectionError error) {
		return error.getType() == ConnectionError.ConnectionErrorType.NoConnectionError || error.getType() == ConnectionError.ConnectionErrorType.NoSessionError;
	}
}
