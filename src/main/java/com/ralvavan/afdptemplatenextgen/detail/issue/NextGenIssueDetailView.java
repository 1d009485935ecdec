/*
 * Builds the issue detail screen: a highlighted issue at the top, an optional tab pager, and below
 * it either the title's other issues or the issue's summary and previews. updateModel asks the
 * controller for the issue by id. onIssueGot then prepares the summary and preview items, sets the
 * action bar title and fetches the title, so that setHighlightIssue can size the highlight cell.
 * setHighlightIssue rebuilds _fixedViewList and requests the associated issues; their arrival in
 * onIssuesGot may add the associated tab. Selecting a tab either requests that tab's list again or
 * rebuilds the summary content locally.
 */
package com.ralvavan.afdptemplatenextgen.detail.issue;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ralvavan.afdptemplatemodule.utils.KioskParams;
import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.NextGenIssueDetailViewControllerInterface;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.data.PagerDTO;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.data.cellviewDTO.IssueCellViewDTO;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.util.palette.StoreKitPalette;
import com.ralvavan.storekit.view.detailview.StoreKitIssueDetailView;
import com.ralvavan.storekit.view.detailview.StoreKitPagerView;
import com.ralvavan.storekit.view.detailview.issue.StoreKitHighlightIssueView;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class NextGenIssueDetailView extends StoreKitIssueDetailView implements StoreKitGenericItemInterface<String>, NextGenIssueDetailViewControllerInterface.NextGenIssueDetailViewListener, TabLayout.OnTabSelectedListener {

    /**
     * Items shown above the tab content on every tab: the highlight issue first and, once a pager
     * exists, the pager item. setHighlightIssue rebuilds this list.
     */
    private List<StoreKitItem> _fixedViewList;
    private List<IssueKiosk> _completeDataset;
    /**
     * Text of the selected tab. The tab checks compare it against string resources, and null means
     * no tab has been chosen yet.
     */
    private String _selectedTabText;
    private IssueKiosk _issueKiosk;
    private NextGenIssueDetailViewControllerInterface _controller;

    /**
     * Prepared by initDataItem for the summary tab. _summaryItem is assigned only when the issue
     * has a description or has no previews.
     */
    private StoreKitItem _summaryItem;
    private StoreKitItem _previewListItem;
    /**
     * Shared by setHighlightIssue and onIssuesGot. It carries the info tab when the issue has a
     * summary, and the associated tab once more than one issue arrives; this view is its listener.
     */
    private PagerDTO _pagerDTO;


    public NextGenIssueDetailView(Context context) {
        this(context, null);
    }

    public NextGenIssueDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public NextGenIssueDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public NextGenIssueDetailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The two lists start empty here, after the parent's own UI setup.
     */
    @Override
    protected void buildUI() {
        super.buildUI();

        _fixedViewList = new ArrayList<>();
        _completeDataset = new ArrayList<>();
    }

    @Override
    protected StoreKitGenericAdapter.GenericViewHolder getViewHolder(ViewGroup viewGroup, int viewType) {
        // View types the parent knows are built by the parent. This method only adds types 1
        // (pager), 12 (summary) and 13 (preview list), and returns null for any other type.
        StoreKitGenericAdapter.GenericViewHolder holder = super.getViewHolder(viewGroup, viewType);

        if (holder != null) {
            return holder;
        }

        switch (viewType) {
            case 1:
                holder = new StoreKitGenericAdapter.GenericViewHolder<>(new StoreKitPagerView(getContext()));
                break;
            case 12:
                holder = new StoreKitGenericAdapter.GenericViewHolder<>((IssueDetailSummaryView) LayoutInflater.from(getContext()).inflate(R.layout.issue_detail_summary_view, viewGroup, false));
                break;
            case 13:
                holder = new StoreKitGenericAdapter.GenericViewHolder<>(new IssueDetailPreviewListView(getContext()));
                break;
        }

        return holder;
    }

    @Override
    protected StoreKitHighlightIssueView getHighlightIssueView(ViewGroup viewGroup) {
        // The inflated root must be a NextGenHighlightIssueView; it is handed the inherited
        // _deeplinkListener.
        NextGenHighlightIssueView nextGenHighlightIssueView =(NextGenHighlightIssueView) LayoutInflater.from(getContext()).inflate(R.layout.ng_highlight_issue, viewGroup, false);
        nextGenHighlightIssueView.setDeeplinkListener(_deeplinkListener);
        return nextGenHighlightIssueView;
    }

    @Override
    protected void initializeController() {
        _controller = NextGenApplication.getInstance().getKioskControllerFactory().getIssueDetailViewController();
    }

    @Override
    public void updateModel(String item) {
        // An empty id does nothing. Otherwise the progress bar shows until onTitleGot or
        // onIssuesGot hides it.
        if (!TextUtils.isEmpty(item)) {
            StoreKitViewUtil.setProgressBar(NextGenIssueDetailView.this, true);
            _controller.getIssueById(item, NextGenIssueDetailView.this);
        }
    }

    @Override
    public void onIssueGot(IssueKiosk IssueKiosk, ConnectionError connectionError) {
        // A null issue is passed on to onIssuesGot with its error, so the list and tab content are
        // updated the same way as for a list result.
        if (IssueKiosk != null) {
            _issueKiosk = IssueKiosk;
            initDataItem();
            setActivityTitle(_issueKiosk.getName());
            _controller.getTitle(_issueKiosk.getTitleBundleId(), new NextGenIssueDetailViewControllerInterface.TitleListener() {
                @Override
                public void onTitleGot(Title title, int flags) {
                    StoreKitViewUtil.setProgressBar(NextGenIssueDetailView.this, false);
                    // Metadata stays an empty map when the title is missing; the highlight cell's
                    // ratio is read from it.
                    HashMap<String, Object> metadata = new HashMap<String, Object>();
                    if (title != null) {
                        metadata = title.getMetaDatas();
                    }
                    IssueCellViewDTO dto = new StoreKitCellViewDTOBuilder(getContext(), StoreKitViewUtil.getRatioDimensions(metadata)).buildIssueDTO(_issueKiosk);
                    setHighlightIssue(dto);
                }
            });
        } else {
            onIssuesGot(null, null, 0, connectionError);
        }
    }

    /**
     * Must run after _issueKiosk is set. The preview item is always built, even when the preview
     * ids are null.
     */
    private void initDataItem() {
        /*
         * Prepare data
         */

        //PREVIEW via previewIds
        _previewListItem = new StoreKitItem<>(null, _issueKiosk.getPreviewIds(), 13);

        //SUMMARY when there is a DESCRIPTION or no PREVIEW
        if (!TextUtils.isEmpty(_issueKiosk.getDescription())
                || (_issueKiosk.getPreviewIds() == null || !(_issueKiosk.getPreviewIds().size() > 0))) {
            // With no description and no previews, this item holds an empty description, which
            // IssueDetailSummaryView shows as its no-content view. hasSummaryTab is false in that
            // case, so no info tab is added for it.
            _summaryItem = new StoreKitItem<>(null, _issueKiosk.getDescription(), 12);
        }
    }

    /**
     * Rebuilds _fixedViewList from scratch each time, so items from an earlier issue do not pile
     * up.
     */
    private void setHighlightIssue(IssueCellViewDTO dto) {
        _fixedViewList.clear();
        _fixedViewList.add(new StoreKitItem<>(_issueKiosk.getId(), dto, 0));

        final String moreTab = getResources().getString(R.string.issue_detail_info_filter_text);
        // An existing pager keeps its tabs and only gains the info tab if that tab is missing. A
        // new pager is made only when there is a summary to show.
        if (_pagerDTO != null) {
            if (hasSummaryTab()) {
                if (_pagerDTO.getTabs() == null) {
                    _pagerDTO.setTabs(new String[]{moreTab});
                } else {
                    // Example: tabs {associated} become {associated, info}; tabs that already hold
                    // info are left as they are.
                    if (!ArrayUtils.contains(_pagerDTO.getTabs(), moreTab)) {
                        _pagerDTO.setTabs((String[]) ArrayUtils.add(_pagerDTO.getTabs(), moreTab));
                    }
                }
            }

            _fixedViewList.add(new StoreKitItem<>(_pagerDTO.getId(), _pagerDTO, 1));
        } else if (hasSummaryTab()) {
            _pagerDTO = new PagerDTO(new String[]{moreTab});
            _pagerDTO.setIsPaletteEnabled(KioskParams.isPaletteEnable(getContext()) && getContext() instanceof StoreKitPalette.StoreKitPaletteInterface);
            _pagerDTO.setListener(this);
            _fixedViewList.add(new StoreKitItem(_pagerDTO.getId(), _pagerDTO, 1));
        }

        // If a tab was already chosen, that tab's content is reloaded. Otherwise the fixed items
        // are shown alone, and the associated issues are requested with the associated tab text as
        // the tab id.
        if (!TextUtils.isEmpty(_selectedTabText)) {
            updateSelectedTab(_selectedTabText);
        } else {
            _builder.updateItems(_fixedViewList);
            if (!TextUtils.isEmpty(_issueKiosk.getTitleBundleId())) {
                getIssuesByTitleIdInternal(_issueKiosk.getTitleBundleId(), getResources().getString(R.string.issue_detail_associated_filter_text), this);
            }
        }
    }

    private void getIssuesByTitleIdInternal(@NonNull String bundleId, @NonNull String tabId, NextGenIssueDetailViewControllerInterface.NextGenIssueDetailViewListener listener) {
        StoreKitViewUtil.setProgressBar(NextGenIssueDetailView.this, true);
        _controller.getIssuesByTitleId(bundleId, tabId, listener);
    }

    private void setActivityTitle(String title) {
        Context context = getContext();

        // The context must be an AppCompatActivity, or the cast throws ClassCastException.
        ActionBar actionbar = ((AppCompatActivity) context).getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(title);
        }
    }

    @Override
    public void onIssuesGot(List<IssueKiosk> issuesKiosk, Title title, int flags, ConnectionError connectionError) {
        HashMap<String, Object> metadata = new HashMap<>();
        if (title != null) {
            metadata = title.getMetaDatas();
        }

        float ratio = StoreKitViewUtil.getRatioDimensions(metadata);

        // The associated tab is added only on success and with more than one issue. The displayed
        // issue is left out of the list below, so a single issue may leave nothing to show.
        if (connectionError == null || ConnectionError.isSuccess(connectionError)) {
            if (issuesKiosk != null && issuesKiosk.size() > 1) {
                final String moreTab = getResources().getString(R.string.issue_detail_associated_filter_text);
                if (_pagerDTO != null) {
                    if (_pagerDTO.getTabs() == null) {
                        _pagerDTO.setTabs(new String[]{moreTab});
                        _fixedViewList.add(new StoreKitItem<>(_pagerDTO.getId(), _pagerDTO, 1));
                    } else {
                        if (!ArrayUtils.contains(_pagerDTO.getTabs(), moreTab)) {
                            // Takes the pager item out before its tabs change and adds it back
                            // afterwards. List.remove matches through StoreKitItem equality, so
                            // the item is removed only if an item with the same id, null data and
                            // type 1 compares equal to the stored one.
                            _fixedViewList.remove(new StoreKitItem<>(_pagerDTO.getId(), null, 1));

                            _pagerDTO.setTabs((String[]) ArrayUtils.add(_pagerDTO.getTabs(), moreTab));
                            _fixedViewList.add(new StoreKitItem<>(_pagerDTO.getId(), _pagerDTO, 1));
                        }
                    }
                } else {
                    _pagerDTO = new PagerDTO(new String[]{moreTab});
                    _pagerDTO.setIsPaletteEnabled(KioskParams.isPaletteEnable(getContext()) && getContext() instanceof StoreKitPalette.StoreKitPaletteInterface);
                    _pagerDTO.setListener(this);
                    _fixedViewList.add(new StoreKitItem<>(_pagerDTO.getId(), _pagerDTO, 1));
                }
            }
        }

        // A copy, so the tab content added below never enters _fixedViewList.
        List<StoreKitItem> list = new ArrayList<>(_fixedViewList);

        if (isAvailableTab()) {
            // A failed request shows a type 4 item carrying the error type. A successful but empty
            // request shows the same item type with the no-content message instead.
            if ((connectionError != null && !ConnectionError.isSuccess(connectionError)) || (issuesKiosk == null || issuesKiosk.isEmpty())) {
                Pair<ConnectionError.ConnectionErrorType, String> connectionErrorData;
                if (connectionError != null && !ConnectionError.isSuccess(connectionError)) {
                    connectionErrorData = new Pair<>(connectionError.getType(), null);
                } else {
                    connectionErrorData = new Pair<>(null, getResources().getString(R.string.issue_detail_no_content_exist_text));
                }
                list.add(new StoreKitItem<>(null, connectionErrorData, 4));
            } else {
                _completeDataset = issuesKiosk;

                StoreKitCellViewDTOBuilder builder = new StoreKitCellViewDTOBuilder(getContext());
                builder.setRatio(ratio);
                for (IssueKiosk issueKiosk : _completeDataset) {

                    // Skip the issue currently displayed
                    if (_issueKiosk == null || !issueKiosk.getId().equals(_issueKiosk.getId())) {
                        IssueCellViewDTO dto = builder.buildIssueDTO(issueKiosk);
                        // Cells fill the width and take their height from their content, and they
                        // are sized with the title's ratio.
                        dto.setLayoutHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        dto.setLayoutWidth(ViewGroup.LayoutParams.MATCH_PARENT);

                        list.add(new StoreKitItem<>(dto.getId(), dto, 52));
                    }
                }
            }
            _builder.updateItems(list);
        } else if (isSummaryTab()) {
            updateSummaryViewAndUpdate(list);
        } else {
            // When no tab is selected yet, or the tab is not one this view handles, only the fixed
            // items are shown.
            _builder.updateItems(list);
        }

        // The progress bar is hidden unless flag bit 0x10000 is set and the adapter still holds
        // fewer items than _fixedViewList.
        if ((flags & 0x10000) == 0 || _builder.getDataset().size() >= _fixedViewList.size()) {
            StoreKitViewUtil.setProgressBar(NextGenIssueDetailView.this, false);
        }
    }

    /**
     * The summary item is added only if initDataItem created it; the preview item always follows
     * it.
     */
    private void updateSummaryViewAndUpdate(List<StoreKitItem> list) {
        if (_summaryItem != null) {
            list.add(_summaryItem);
        }
        list.add(_previewListItem);
        _builder.updateItems(list);
    }

    /**
     * Rebuilds the summary tab from the fixed items alone, without a controller request.
     */
    private void updateSummaryViewAndUpdate() {
        updateSummaryViewAndUpdate(new ArrayList<>(_fixedViewList));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The first selection is always taken. Later selections are taken only when the tab text
        // differs from the current one, so reselecting the same tab reloads nothing.
        if (_selectedTabText == null || (tab != null && tab.getText() != null && !tab.getText().equals(_selectedTabText))) {
            _selectedTabText = String.valueOf(tab.getText());

            updateSelectedTab(_selectedTabText);
        }
    }

    /**
     * Requires _issueKiosk to be set. The associated tab requests its issues with the tab text as
     * the tab id, the info tab is rebuilt locally, and any other tab text does nothing.
     */
    private void updateSelectedTab(String tabText) {
        if (isAvailableTab()) {
            if (!TextUtils.isEmpty(_issueKiosk.getTitleBundleId())) {
                getIssuesByTitleIdInternal(_issueKiosk.getTitleBundleId(), String.valueOf(tabText), this);
            }
        } else if (isSummaryTab()) {
            updateSummaryViewAndUpdate();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private boolean isAcquiredTab() {
        return !TextUtils.isEmpty(_selectedTabText) && _selectedTabText.equals(getResources().getString(R.string.issue_detail_bought_filter_text));
    }

    private boolean isAvailableTab() {
        return !TextUtils.isEmpty(_selectedTabText) && _selectedTabText.equals(getResources().getString(R.string.issue_detail_associated_filter_text));
    }

    private boolean isSummaryTab() {
        return !TextUtils.isEmpty(_selectedTabText) && _selectedTabText.equals(getResources().getString(R.string.issue_detail_info_filter_text));
    }

    /**
     * True when there is a description or at least one preview id; _issueKiosk must be set before
     * this is called.
     */
    private boolean hasSummaryTab() {
        return !TextUtils.isEmpty(_issueKiosk.getDescription()) || (_issueKiosk.getPreviewIds() != null && !_issueKiosk.getPreviewIds().isEmpty());
    }
}
