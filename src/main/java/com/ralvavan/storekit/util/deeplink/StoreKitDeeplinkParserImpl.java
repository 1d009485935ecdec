package com.ralvavan.storekit.util.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.deeplink.DeepLinkHandlerInterface;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.interfaces.detailview.StoreKitIntentFactoryInterface;
import com.ralvavan.utils.observer.AFIObserver;

import java.util.HashMap;

public class StoreKitDeeplinkParserImpl implements DeeplinkParserInterface, AFIObserver<IssueKiosk> {

    protected Uri _uri;

    protected DeeplinkParserListener _listener;

    protected Context _context;

    protected KioskDialogListener _dialogListener;

    protected DeeplinkUrlStrategy _deeplinkUrlStrategy;

    protected IssueManagerInterface _issueManager;

    public StoreKitDeeplinkParserImpl(Context context, KioskDialogListener dialogListener, DeeplinkUrlStrategy deeplinkUrlStrategy) {
        _context = context;
        _dialogListener = dialogListener;
        _deeplinkUrlStrategy = deeplinkUrlStrategy;
        _issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();
    }

    @Override
    public void parseDeeplink(Uri uri, DeepLinkHandlerInterface.DeepLinkOrigin origin, DeeplinkParserListener listener) {
        _uri = uri;
        _listener = listener;

        String target = _deeplinkUrlStrategy.getTarget(uri);
        if ("reader".equals(target)) {
            String issueID = _deeplinkUrlStrategy.getIntentParamFromUrl(_deeplinkUrlStrategy.getIssueIdKey(), uri);

            if (!TextUtils.isEmpty(issueID)) {
                requestIssue(issueID);
            } else {
                // error - no issue ID in the uri for the reading
                if (_listener != null) {
                    _listener.malformedUri();
                }
            }
        } else {
            Intent intentToStart = getIntent();
            if (intentToStart != null && origin != null) {
                addFlagsToIntent(intentToStart, origin);
            }

            if (_listener != null) {
                if (intentToStart != null) {
                    _listener.deeplinkParsed(intentToStart);
                } else {
                    _listener.malformedUri();
                }
            }
        }
    }

    protected void addFlagsToIntent(Intent intentToStart, DeepLinkHandlerInterface.DeepLinkOrigin origin) {
        switch (origin) {
            case deepLinkFromExternal:
                intentToStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
        }
    }

    /**
     * Request an issue based on the issues ID
     */
    protected void requestIssue(String issueID) {
        _issueManager.retrieveIssueKiosk(issueID, 259, new Callback<IssueKiosk>() {
            @Override
            public void callback(@Nullable IssueKiosk result, int outputFlags, @NonNull ConnectionError error) {
                if (result != null) {
                    result.addObserver(StoreKitDeeplinkParserImpl.this);
                } else {
                    _listener.parsingError(_context.getString(R.string.deep_link_reader_issue_not_found_title), _context.getString(R.string.deep_link_reader_issue_not_found_label));
                }
            }
        });
    }

    @Override
    public void updateModel(IssueKiosk model) {
        model.removeObserver(this);

        if (model.isAcquired()) {
            SourceKiosk source = IssueKioskUtils.getBestSource(_context, model, SourceInfo.SourceType.CONTENT);
            if (source != null && source.isReadable()) {

                // has acquired and got source -> read issue
                final IssueManagerInterface issueManager = StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager();

                if (_dialogListener != null) {
                    issueManager.setReadDialogListener(_dialogListener);
                }

                _listener.deeplinkParsed(null);

                issueManager.read((AppCompatActivity) _context, model, source.getId(), getReaderExtras());
            } else {
                // has not source | is not readable -> open the detail
                Intent intentToStart = getDetailIntentForModel(getIntentFactoryInterface(), _deeplinkUrlStrategy.getIssueIdKey(), Issue.class);
                if (intentToStart != null) {
                    intentToStart.putExtra("INTENT_READ_ISSUE_KEY", true);
                }
                _listener.deeplinkParsed(intentToStart);
            }
        } else {
            // not acquired -> go to detail
            Intent intentToStart = getDetailIntentForModel(getIntentFactoryInterface(), _deeplinkUrlStrategy.getIssueIdKey(), Issue.class);
            if (intentToStart != null) {
                intentToStart.putExtra("INTENT_READ_ISSUE_KEY", true);
            }
            _listener.deeplinkParsed(intentToStart);
        }
    }

    protected HashMap<String, Object> getReaderExtras() {
        HashMap<String, Object> extras = null;

        String locationType = _deeplinkUrlStrategy.getIntentParamFromUrl(_deeplinkUrlStrategy.getLocationTypeKey(), _uri);
        if (locationType != null) {

            extras = new HashMap<>();

            ReaderLocation readerLocation = ReaderLocation.createReaderLocationFromInteger(locationType);

            String location = _deeplinkUrlStrategy.getLocationFromUrl(readerLocation.getLocationType(), _uri);
            if (location != null) {
                String readerLocationId = _deeplinkUrlStrategy.getIntentParamFromUrl(_deeplinkUrlStrategy.getReaderIdKey(), _uri);
                if (readerLocationId != null) {
                    readerLocation.setReaderId(readerLocationId);
                }
                readerLocation.setLocation(location);
            }

            extras.put("readerLocation", readerLocation);
        }

        return extras;
    }

    protected Intent getIntent() {
        Intent intentToStart = null;

        if (_uri != null) {
            String host = _deeplinkUrlStrategy.getTarget(_uri);

            if (!TextUtils.isEmpty(host)) {

                String hostKey = host.toLowerCase();

                StoreKitIntentFactoryInterface intentFactoryInterface = getIntentFactoryInterface();

                switch (hostKey) {
                    case "storemodel":
                        intentToStart = getStoreModelIntent(intentFactoryInterface);
                        break;

                    case "category":
                        intentToStart = getCategoryIntent(intentFactoryInterface);
                        break;

                    case "title":
                        intentToStart = getTitleIntent(intentFactoryInterface);
                        break;

                    case "issue":
                        intentToStart = getDetailIntentForModel(intentFactoryInterface, _deeplinkUrlStrategy.getIssueIdKey(), Issue.class);
                        break;

                    case "buy":
                        intentToStart = getDetailIntentForModel(intentFactoryInterface, _deeplinkUrlStrategy.getIssueIdKey(), Issue.class);
                        if (intentToStart != null) {
                            intentToStart.putExtra("INTENT_BUY_ISSUE_KEY", true);
                        }
                        break;
                }
            }
        }

        return intentToStart;
    }

    /**
     * Get the store model intent to restart the application.
     *
     * @param intentFactoryInterface Intent factory to get the store model intent.
     * @return Store model intent to restart the application, or null if no store model id is given.
     */
    @Nullable
    protected Intent getStoreModelIntent(StoreKitIntentFactoryInterface intentFactoryInterface) {
        Intent intentToStart = null;
        String storeModel = _deeplinkUrlStrategy.getIntentParamFromUrl(_deeplinkUrlStrategy.getStoreModelIdKey(), _uri);
        if (!TextUtils.isEmpty(storeModel)) {
            intentToStart = intentFactoryInterface.getStoreModelActivityIntent(_context);
            intentToStart.putExtra("EXTRA_STOREMODEL_KEY", storeModel);
            // we pass the lang param
            intentToStart.putExtra("lang", _deeplinkUrlStrategy.getIntentParamFromUrl(_deeplinkUrlStrategy.getStoreModelLanguageKey(), _uri));
            // mark the intent as coming from a deep link
            intentToStart.putExtra("EXTRA_FROM_DEEPLINK", true);
        }
        return intentToStart;
    }

    /**
     * Get the title intent to restart the application.
     *
     * @param intentFactoryInterface Intent factory to get the title intent.
     * @return Title intent to restart the application, or null if no title id is given.
     */
    @Nullable
    protected Intent getTitleIntent(StoreKitIntentFactoryInterface intentFactoryInterface) {
        Intent intentToStart = intentFactoryInterface.getDetailActivityIntent(_context);

        if (_deeplinkUrlStrategy.setDetailIntentParamFromLink(intentToStart, _uri, _deeplinkUrlStrategy.getTitleIdKey())) {
            intentToStart.putExtra("EXTRA_ITEM_CLASS", Title.class);
        } else {
            intentToStart = null;
        }
        return intentToStart;
    }

    /**
     * Get the category intent to restart the application.
     *
     * @param intentFactoryInterface Intent factory to get the category intent.
     * @return Category intent to restart the application, or null if no category id is given.
     */
    @Nullable
    protected Intent getCategoryIntent(StoreKitIntentFactoryInterface intentFactoryInterface) {
        Intent intentToStart = intentFactoryInterface.getDetailActivityIntent(_context);
        if (_deeplinkUrlStrategy.setDetailIntentParamFromLink(intentToStart, _uri, _deeplinkUrlStrategy.getCategoryIdKey())) {
            intentToStart.putExtra("EXTRA_ITEM_CLASS", Category.class);
        } else {
            intentToStart = null;
        }
        return intentToStart;
    }

    /**
     * Get the detail intent to restart the application
     *
     * @param intentFactoryInterface Intent factory to get the detail intent.
     * @param associatedModelIDKey   Deep link key holding the model id.
     * @param associatedModelClass   Class of the model to show.
     * @return {@link Intent} to restart the application
     */
    @Nullable
    protected Intent getDetailIntentForModel(StoreKitIntentFactoryInterface intentFactoryInterface, String associatedModelIDKey, Class associatedModelClass) {
        Intent intentToStart = intentFactoryInterface.getDetailActivityIntent(_context);
        // get the single model of interest from the deep link uri
        if (_deeplinkUrlStrategy.setDetailIntentParamFromLink(intentToStart, _uri, associatedModelIDKey)) {
            intentToStart.putExtra("EXTRA_ITEM_CLASS", associatedModelClass);
        } else {
            // if nothing to expect, cancel intent creation
            intentToStart = null;
        }
        return intentToStart;
    }

    /**
     * Get the {@link StoreKitIntentFactoryInterface} instance to use
     *
     * @return {@link StoreKitIntentFactoryInterface}
     */
    protected StoreKitIntentFactoryInterface getIntentFactoryInterface() {
        return StoreKitApplication.getInstance().getIntentFactory();
    }
}
