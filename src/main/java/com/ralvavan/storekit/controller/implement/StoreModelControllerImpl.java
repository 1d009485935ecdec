/*
 * Loads a store model for a key and locale, or lists the locales available for a key, through the
 * shared store model coordinator. An empty key is replaced by the last model key saved in shared
 * preferences. The coordinator reports back through StoreModelCoordinatorListener instances that
 * keep per-call state in fields. For a single model, a first answer is followed by a network
 * request when none has been made yet, and both answers go through the same listener. For the
 * locale list, one failure caused by connection or session problems triggers a single retry before
 * onError is reported.
 */
package com.ralvavan.storekit.controller.implement;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.StoreKitSharedPreferences;
import com.ralvavan.storekit.controller.interfaces.StoreModelControllerInterface;
import com.ralvavan.storekit.entity.StoreModel;
import com.ralvavan.storekit.entity.interfaces.StoreElementInterface;
import com.ralvavan.storekit.listener.StoreModelCoordinatorListener;
import com.ralvavan.storekit.service.interfaces.StoreModelCoordinatorInterface;
import com.ralvavan.utils.Internet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class StoreModelControllerImpl implements StoreModelControllerInterface {
    private Context _context;
    private StoreModelCoordinatorInterface _storeModelCoordinator;

    public StoreModelControllerImpl(Context context) {
        _context = context;
        _storeModelCoordinator = StoreKitApplication.getInstance().getStoreModelCoordinator();
    }

    @Override
    public void loadStoreModel(@Nullable String key, @Nullable final StoreModelListener listener) {
        // This overload uses the device's default locale.
        loadStoreModel(key, Locale.getDefault(), listener);
    }

    @Override
    public void loadStoreModel(final String storeModelKey, final Locale storeModelLocale, final StoreModelListener listener) {
        // A missing key falls back to the saved key, and to an empty string if nothing has been
        // saved yet.
        final String key = TextUtils.isEmpty(storeModelKey) ? StoreKitSharedPreferences.getStringPref(_context, "store_model_shared_preferences_key", "") : storeModelKey;

        StoreModelCoordinatorListener storeListener = new StoreModelCoordinatorListener() {
            // This starts as true for the first answer and becomes false after any answer, so only
            // the first delivery is flagged as coming from cache.
            private boolean _fromCache = true;

            @Override
            public void onStoreModelRetrieved(StoreModel storeModel, ConnectionError connectionError) {
                // Only key-less loads save the returned model's key, so the next key-less call
                // reuses it.
                if (TextUtils.isEmpty(storeModelKey) && storeModel != null) {
                    StoreKitSharedPreferences.setStringPref(_context, "store_model_shared_preferences_key", storeModel.getKey());
                }

                if (storeModel != null) {
                    List<StoreElementInterface> storeElementList = storeModel.getStoreElementsInterface();
                    if (storeElementList != null && !storeElementList.isEmpty()) {
                        // Hidden elements are removed in place through the iterator, which avoids
                        // a ConcurrentModificationException. Null elements are kept.
                        Iterator<StoreElementInterface> iter = storeElementList.iterator();
                        while (iter.hasNext()) {
                            StoreElementInterface se = iter.next();
                            if (se != null && se.isHidden()) {
                                iter.remove();
                            }
                        }
                    }
                }

                if (listener != null) {
                    if (connectionError == null || ConnectionError.isSuccess(connectionError)) {
                        // Note that this check and the request below use the caller's
                        // storeModelKey, not the fallback key.
                        boolean isAlreadyRequested = _storeModelCoordinator
                                .hasStoreModelWithKeyAlreadyBeenRequested(storeModelKey, storeModelLocale);
                        // A null model is delivered only when a request has already been made, so
                        // an empty cache answer before the first request stays silent.
                        if ((storeModel != null) || isAlreadyRequested) {
                            listener.storeModelLoaded(storeModel, _fromCache, connectionError);
                        }
                        if (!isAlreadyRequested) {
                            // Passing this listener back in means the network answer re-enters
                            // this method with _fromCache already false.
                            _storeModelCoordinator.requestStoreModelWithKeyAndLocale(storeModelKey,
                                    storeModelLocale,
                                    this);
                        }
                    } else {
                        // Errors are delivered straight away, and no further request is sent.
                        listener.storeModelLoaded(storeModel, _fromCache, connectionError);
                    }
                }
                _fromCache = false;
            }

            @Override
            public void onStoreModelPersisted(StoreModel storeModel, ConnectionError connectionError) {
                //Nothing to do.
            }

            @Override
            public void onStoreModelListRetrieved(List<StoreModel> storeModel, ConnectionError connectionError) {
                //Nothing to do.
            }

            @Override
            public void onStoreModelListPersisted(List<StoreModel> storeModel, ConnectionError connectionError) {
            }
        };

        // The first lookup uses the resolved key; its answer starts the sequence described above.
        _storeModelCoordinator.getStoreModelWithKeyAndLocale(key, storeModelLocale, true, storeListener);
    }

    @Override
    public void loadStoreModelList(String storeModelKey, final LocalizationListener listener) {
        final String key;
        if (TextUtils.isEmpty(storeModelKey)) {
            key = StoreKitSharedPreferences.getStringPref(_context, "store_model_shared_preferences_key", "");
        } else {
            key = storeModelKey;
        }


        StoreModelCoordinatorListener storeListener = new StoreModelCoordinatorListener() {
            // This allows exactly one retry after a connection or session failure, and it also
            // stops retries once any success has been seen.
            private boolean _needToBeNotified = true;

            @Override
            public void onStoreModelRetrieved(StoreModel storeModel, ConnectionError connectionError) {
            }

            @Override
            public void onStoreModelPersisted(StoreModel storeModel, ConnectionError connectionError) {
            }

            @Override
            public void onStoreModelListRetrieved(List<StoreModel> storeModel, ConnectionError connectionError) {
                if (listener != null) {
                    if (connectionError == null || ConnectionError.isSuccess(connectionError)) {
                        _needToBeNotified = false;
                        List<Locale> localeList = new ArrayList<>();
                        if (storeModel != null) {
                            for (StoreModel sm : storeModel) {
                                if (sm != null) {
                                    // A locale string such as "fr-CA" becomes Locale("fr","CA"),
                                    // and "fr" becomes Locale("fr"); any part after the second is
                                    // ignored.
                                    String[] split = sm.getLocal().split("-");
                                    if (split.length == 1) {
                                        localeList.add(new Locale(split[0]));
                                    } else {
                                        localeList.add(new Locale(split[0], split[1]));
                                    }
                                }
                            }
                        }
                        listener.storeModelListWithKeyLoaded(localeList, connectionError);
                    } else {
                        // A null error counts as a connection problem only when the device has no
                        // internet. A non-null error counts when its type is NoConnectionError.
                        boolean internetError =
                                (connectionError == null && !Internet.checkInternetConnection(_context))
                                        || (connectionError != null
                                        && connectionError.getType() == ConnectionError.ConnectionErrorType.NoConnectionError);
                        boolean sessionError =
                                (connectionError != null
                                        && connectionError.getType() == ConnectionError.ConnectionErrorType.NoSessionError);
                        // The first such failure triggers a retry and clears the flag, so if the
                        // retry also fails the failure reaches onError. The non-short-circuit |
                        // evaluates both flags; both are plain booleans here.
                        if ((internetError | sessionError) && _needToBeNotified) {
                            boolean isAlreadyRequested = _storeModelCoordinator
                                    .hasLocalizedStoreModelListAlreadyBeenRequested(storeModelKey);
                            _needToBeNotified = false;
                            if (isAlreadyRequested) {
                                _storeModelCoordinator.getLocalizedStoreModelList(key, false, this);
                            } else {
                                _storeModelCoordinator.getLocalizedStoreModelList(key, false, this);
                            }
                        } else {
                            listener.onError(connectionError);
                        }

                    }
                }
            }

            @Override
            public void onStoreModelListPersisted(List<StoreModel> storeModel, ConnectionError connectionError) {
            }
        };

        // A list that has never been requested is asked for through
        // requestLocalizedStoreModelList. Otherwise it is read with getLocalizedStoreModelList
        // using the resolved key.
        boolean isAlreadyRequested = _storeModelCoordinator.hasLocalizedStoreModelListAlreadyBeenRequested(storeModelKey);
        if (!isAlreadyRequested) {
            _storeModelCoordinator.requestLocalizedStoreModelList(storeModelKey, storeListener);
        } else {
            _storeModelCoordinator.getLocalizedStoreModelList(key, false, storeListener);
        }
    }
}
