/*
 * Shows a master push switch above a list with one subscription row per title. buildUI inflates
 * the layout through StoreKitListBuilder, looks up the two controllers and calls updateModel.
 * updateModel starts three requests: subscribed title IDs, the general push state and all titles.
 * Each reply sets its own flag and calls notifyIfAllDataGot, which rebuilds the rows and refreshes
 * the adapter only after all three flags are set, so the replies may arrive in any order. Flipping
 * the master switch pushes its state into every title row.
 */
package com.ralvavan.afdptemplatenextgen.push;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.R;
import com.ralvavan.afdptemplatenextgen.controller.PushSettingsTitleItemController;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.PushSettingsTitleControllerInterface;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.TitlesControllerInterface;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.storekit.adapter.StoreKitGenericAdapter;
import com.ralvavan.storekit.data.StoreKitItem;
import com.ralvavan.storekit.view.generic.BaseListNoContentItemView;
import com.ralvavan.storekit.view.generic.StoreKitGenericItemInterface;
import com.ralvavan.storekit.view.generic.StoreKitListBuilder;
import com.ralvavan.storekit.view.generic.StoreKitListBuilderInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NextGenPushSettingsListView extends FrameLayout
        implements StoreKitGenericItemInterface<Object>,
        CompoundButton.OnCheckedChangeListener,
        TitlesControllerInterface.TitleControllerListener,
        PushSettingsTitleItemController.PushSettingsTitleItemListener {

    /**
     * Builder that owns the list's datasets and adapter; the callbacks below change _dataset in
     * place and then notify _builder.getAdapter().
     */
    private StoreKitListBuilder<StoreKitItem> _builder;
    private NextGenPushSettingsItemView _gnlPushSettingItemView;
    protected List<StoreKitItem> _tmpDataset;
    protected List<StoreKitItem> _dataset;
    private TitlesControllerInterface _controller;
    /**
     * Title IDs the user is subscribed to. A row is marked subscribed when its title ID is in this
     * set.
     */
    private Set<String> _subscribedTitles;
    private List<Title> _allTitles;
    private PushSettingsTitleControllerInterface _pushSettingsController;
    /**
     * Last known general push state, copied into each title row's enabled flag.
     */
    private boolean _isPushEnabled;

    /**
     * These three flags gate notifyIfAllDataGot. Each one is set by its callback and never reset
     * here, so after the first full load every later callback refreshes the list at once.
     */
    private boolean _isSubscribedTitlesGot;
    private boolean _isAllTitlesGot;
    private boolean _isGnlPushGot;

    public NextGenPushSettingsListView(Context context) {
        this(context, null);
    }

    public NextGenPushSettingsListView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public NextGenPushSettingsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // buildUI also starts the data requests, so a view built by any constructor begins loading
        // right away.
        buildUI();
    }

    @TargetApi(21)
    public NextGenPushSettingsListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        buildUI();
    }

    @Override
    public void updateModel(Object item) {
        // The item argument is not used. Results come back asynchronously through
        // onSubscribedTitleGot, onIsSubscribedGot and onAllTitlesGot on this view.
        _pushSettingsController.getSubscribedTitles(this);
        _pushSettingsController.isSubscribeToNotif(this);
        _controller.getAllTitles(this);
    }

    protected void buildUI() {

        _builder = StoreKitListBuilder.buildUI(new StoreKitListBuilderInterface<StoreKitItem>() {

            @Override
            public View inflateLayout() {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // attachToRoot is true, so the layout is added to this FrameLayout and the
                // findViewById call on the next line can reach the general switch.
                View contentView = inflater.inflate(R.layout.push_settings_list_view, NextGenPushSettingsListView.this, true);
                _gnlPushSettingItemView = (NextGenPushSettingsItemView) findViewById(R.id.gnl_push_settings_view);
                _gnlPushSettingItemView.getTitleLabel().setTextColor(NextGenApplication.getInstance().getKioskTheme().getPrimaryOppositeColor());

                int color = NextGenApplication.getInstance().getKioskTheme().getPrimaryOppositeColor();
                // Alpha 96 out of 255 (about 38%) gives a faded copy of the theme colour, passed
                // as the switch's second colour.
                int colorAlpha = ColorUtils.setAlphaComponent(color, 96);
                _gnlPushSettingItemView.setTitlePushSwitchColor(color, colorAlpha);
                _gnlPushSettingItemView.getTitleLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                // Changes to the master switch arrive in onCheckedChanged below.
                _gnlPushSettingItemView.setCustomOnCheckedChangeListener(NextGenPushSettingsListView.this);
                return contentView;
            }

            @Override
            public StoreKitGenericAdapter buildAdapter(List<StoreKitItem> dataset) {
                return new StoreKitGenericAdapter(dataset, new StoreKitGenericAdapter.GenericAdapterFactory() {
                    @Override
                    public StoreKitGenericAdapter.GenericViewHolder onCreateGenericViewHolder(ViewGroup viewGroup, int viewType) {
                        // viewType 4 is the placeholder row that onAllTitlesGot adds on error.
                        // Every other type, including 2 for title rows, gets a
                        // NextGenPushSettingsItemView.
                        if (viewType == 4) { // no content
                            return new StoreKitGenericAdapter.GenericViewHolder<BaseListNoContentItemView>(new BaseListNoContentItemView(getContext()));
                        }
                        return new StoreKitGenericAdapter.GenericViewHolder<NextGenPushSettingsItemView>(new NextGenPushSettingsItemView(getContext()));
                    }
                });
            }

            @Override
            public RecyclerView.LayoutManager buildLayoutManager() {
                return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            }
        });
        _tmpDataset = _builder.getTmpDataset();
        _dataset = _builder.getDataset();
        _subscribedTitles = new HashSet<>();
        _allTitles = new ArrayList<>();
        // Both controllers must be assigned before updateModel(null) below, because updateModel
        // calls them.
        _controller = NextGenApplication.getInstance().getKioskControllerFactory().getPushSettingsTitlesController();
        _pushSettingsController = NextGenApplication.getInstance().getKioskControllerFactory().getPushSettingsTitleItemController(getContext());
        updateModel(null);
    }

    //region API callbacks

    @Override
    public void onAllTitlesGot(List<Title> allTitles, int flags, ConnectionError error) {
        if (error != null && !ConnectionError.isSuccess(error)) {
            // A placeholder is added only to an empty list. Titles already shown stay after a
            // failed refresh, and repeated failures do not stack placeholders.
            if (_dataset.isEmpty()) {
                Pair<ConnectionError.ConnectionErrorType, String> noContentData;
                if (ConnectionError.isSuccess(error)) {
                    noContentData = new Pair<>(null, null);
                } else {
                    noContentData = new Pair<>(error.getType(), error.getMessage());
                }

                _dataset.add(new StoreKitItem(null, noContentData, 4));
            }
        } else {
            // A null error or a success takes this branch. Rows are built from whatever
            // _subscribedTitles and _isPushEnabled hold now, which may still be their defaults.
            // notifyIfAllDataGot rebuilds them once all three replies are in.
            _dataset.clear();
            // Kept so notifyIfAllDataGot can rebuild the rows later with current subscription
            // data.
            _allTitles = allTitles;
            for (Title title : allTitles) {
                _dataset.add(new StoreKitItem(title.getId(),
                        new NextGenPushSettingsItemView.PushSettingsTitleData(title.getId(),
                                title.getName(), _subscribedTitles.contains(title.getId()), _isPushEnabled),
                        2));
            }
        }

        _isAllTitlesGot = true;
        notifyIfAllDataGot();
    }

    @Override
    public void onSubscribedTitleGot(Set<String> subscribedTitles) {
        _subscribedTitles.clear();
        // A null reply leaves the set empty after the clear above, so no title shows as
        // subscribed.
        if (subscribedTitles != null) {
            _subscribedTitles = subscribedTitles;
        }

        _isSubscribedTitlesGot = true;
        notifyIfAllDataGot();
    }

    @Override
    public void onIsSubscribedGot(boolean isSubscribed) {
        _isPushEnabled = isSubscribed;
        // The general row has a null ID and a localized label. Its enabled flag is always true
        // because it is the master switch itself.
        _gnlPushSettingItemView.updateModel(new NextGenPushSettingsItemView.PushSettingsTitleData(null, getResources().getString(R.string.push_settings_general_label), isSubscribed, true));
        _isGnlPushGot = true;
        notifyIfAllDataGot();
    }

    private void notifyIfAllDataGot() {
        if (_isGnlPushGot && _isSubscribedTitlesGot && _isAllTitlesGot) {
            // When _allTitles is empty (for example after an error), the rows are left as they
            // are, so a placeholder row stays. The adapter is notified either way. Example: titles
            // a and b, subscribed {a}, push on gives row a as subscribed and enabled, and row b as
            // unsubscribed and enabled.
            if (!_allTitles.isEmpty()) {
                _dataset.clear();
                for (Title title : _allTitles) {
                    _dataset.add(new StoreKitItem(title.getId(),
                            new NextGenPushSettingsItemView.PushSettingsTitleData(title.getId(),
                                    title.getName(), _subscribedTitles.contains(title.getId()), _isPushEnabled),
                            2));
                }
            }
            _builder.getAdapter().notifyDataSetChanged();
        }
    }

    //endregion

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the row data held in _dataset changes here; no controller is called. Turning the
        // switch off also clears every row's subscribed flag, and turning it back on does not
        // restore them.
        _isPushEnabled = isChecked;
        for (StoreKitItem item : _dataset) {
            // Skips rows without title data, such as the no-content placeholder.
            if (!(item.getData() instanceof NextGenPushSettingsItemView.PushSettingsTitleData)) {
                continue;
            }
            NextGenPushSettingsItemView.PushSettingsTitleData data = (NextGenPushSettingsItemView.PushSettingsTitleData) item.getData();
            data.setIsEnabled(isChecked);
            if (!isChecked) {
                data.setIsSubscribed(false);
            }
        }
        _builder.getAdapter().notifyDataSetChanged();
    }

}
