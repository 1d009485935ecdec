/*
 * Turns the listener-based `KioskKitController` into per-call callbacks. Each account operation
 * registers a one-shot listener built on `KioskKitConnectionListenerAbs`, so only the relevant
 * event needs an override, and then starts the controller request. Registering first means a
 * callback raised during the request call is still caught. The listener removes itself on its
 * event and forwards the error, plus the lookup flag where there is one, to the caller's listener.
 * `updateUserRights` goes through a `Scheduler` keyed by the encrypted user ID, so overlapping
 * requests for the same user share one web-service run. The read accessors query the controller's
 * current user data on every call.
 */
package com.ralvavan.dp.kioskkit.service.account;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.LookUpUserListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;
import com.ralvavan.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AccountServiceImpl implements AccountServiceInterface {

    private final KioskKitController _kkController;
    /**
     * Package-private scheduler used only by `updateUserRights`; its cache type is `List<Void>`
     * because the rights update carries no data back.
     */
    Scheduler<Callback<Void>, List<Void>> _updateRightsScheduler = new Scheduler<>();

    public AccountServiceImpl(Context context) {
        _kkController = KioskKitController.getInstance(context);
    }

    /**
     * Adapter whose every callback is a no-op, letting each one-shot listener override only the
     * event it waits for.
     */
    public abstract class KioskKitConnectionListenerAbs implements KioskKitConnectionListener {

        @Override
        public void onAccountLinked(KioskKitController kioskKitController, String login, ConnectionError error) {

        }

        @Override
        public void onAccountUnlinked(KioskKitController kioskKitController, ConnectionError error) {

        }

        @Override
        public void onAccountCreated(KioskKitController kioskKitController, ConnectionError error) {

        }

        @Override
        public void onAccountFounded(KioskKitController kioskKitController, boolean isFounded) {

        }

        @Override
        public void onAccountFounded(KioskKitController kioskKitController, boolean isFounded, ConnectionError error) {

        }

        @Override
        public void onForgottenParswordRequestSent(KioskKitController kioskKitController, ConnectionError error) {

        }

        @Override
        public void onAdvantageNumberTested(KioskKitController kioskKitController, ConnectionError error) {

        }

        @Override
        public void onInformationsGot(KioskKitController kioskKitController, ConnectionError error, Map<String, String> profileData) {

        }
    }

    /**
     * Defaults the connection type to `AvePublishingType`.
     */
    @Override
    public void linkDeviceWithUser(String email, String password, final OnAccountLinkedListener accountLinkedListener) {
        linkDeviceWithUser(email, password, Account.ConnectionType.AvePublishingType, accountLinkedListener);
    }

    @Override
    public void linkDeviceWithUser(String email, String password, Account.ConnectionType connectionType, final OnAccountLinkedListener accountLinkedListener) {
        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountLinked(KioskKitController kioskKitController, String login, ConnectionError error) {
                // The base implementation is empty; the call has no effect.
                super.onAccountLinked(kioskKitController, login, error);
                // Removing itself before forwarding keeps this listener from handling a later link
                // event.
                _kkController.removeKioskKitConnectionListener(this);
                accountLinkedListener.onAccountLinked(error);
            }
        });

        // Starts the request only after the listener is registered.
        _kkController.linkDeviceWithUser(email, password, connectionType);
    }

    @Override
    public void createAccount(String email, String password, final OnAccountCreationListener onAccountCreationListener) {
        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountCreated(KioskKitController kioskKitController, ConnectionError error) {
                super.onAccountCreated(kioskKitController, error);
                // One-shot: unregisters before reporting the creation result.
                _kkController.removeKioskKitConnectionListener(this);
                onAccountCreationListener.onAccountCreationFinished(error);
            }
        });
        _kkController.createUserAccount(email, password, false);
    }

    /**
     * Defaults the connection type to `AvePublishingType`, like the link overload.
     */
    @Override
    public void lookUpUserAccount(String email, final LookUpUserListener lookUpAccountListener) {
        lookUpUserAccount(email, Account.ConnectionType.AvePublishingType, lookUpAccountListener);
    }

    @Override
    public void lookUpUserAccount(String email, Account.ConnectionType connectionType, final LookUpUserListener lookUpAccountListener) {
        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            // Overrides the three-argument variant because it is the one carrying the error passed
            // on to the caller.
            @Override
            public void onAccountFounded(KioskKitController kioskKitController, boolean isFounded, ConnectionError error) {
                super.onAccountFounded(kioskKitController, isFounded);
                _kkController.removeKioskKitConnectionListener(this);
                lookUpAccountListener.onLookUpUserFinished(isFounded, error);
            }
        });
        _kkController.lookUpUserAccount(email, connectionType);
    }

    @Override
    public void unlinkDeviceWithUser(final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountUnlinked(KioskKitController kioskKitController, ConnectionError error) {
                super.onAccountUnlinked(kioskKitController, error);
                _kkController.removeKioskKitConnectionListener(this);
                onAccountUnlinkedListener.onAccountUnlinked(error);
            }
        });
        _kkController.unlinkDeviceWithUser();
    }

    @Override
    public void updateUserRights(int flags, final Callback<Void> callback) {
        // The task ID is the literal prefix and the encrypted user ID passed to `getTaskId`, so
        // each user gets a separate scheduler entry.
        String taskId = getTaskId("updateUserRight", getCryptedUserId());

        // `Job` is an inner class of `Scheduler`, so it needs the qualified `outer.new` form;
        // `requireNonNull` throws at once if the field was set to null.
        Scheduler<Callback<Void>, List<Void>>.Job job = Objects.requireNonNull(_updateRightsScheduler).new Job(taskId, flags) {
            @Override
            public void runDB(int flagsToNotify) {

            }

            @Override
            public void runWS(int flagsToNotify) {
                _kkController.requestUpdateUserRights(new KioskKitUpdateUserRightsListener() {
                    @Override
                    public void onUserRightsUpdated(boolean isSucceed) {

                    }
                });
            }

            @Override
            public void notifyCB(Callback<Void> callback, List<Void> results, int flagsToNotify, @NonNull ConnectionError error) {
                // The `Void` payload cannot carry data, so callers receive null with the notify
                // flags and error.
                callback.callback(null, flagsToNotify, error);
            }
        };

        // Dedupes against any rights update for the same user already in flight or cached.
        _updateRightsScheduler.schedule(taskId, flags, job, callback);
    }

    @Override
    public boolean isLinked() {
        // Reports false when the controller has no user data, instead of dereferencing null.
        boolean isLinked = false;

        if (_kkController.getUserData() != null) {
            isLinked = _kkController.getUserData().isLinked();
        }

        return isLinked;
    }

    @Override
    public String getUsername() {
        // Delegates to the controller's linked login.
        return _kkController.getLinkedLogin();
    }

    @Override
    public String getUserEmail() {
        return _kkController.getUserData().getAccount().getMail();
    }

    @Override
    public String getCryptedUserId() {
        // Returns null when no user data is loaded; that null then becomes part of the
        // `updateUserRights` task ID.
        if (_kkController.getUserData() == null) {
            return null;
        }
        return _kkController.getUserData().getAccount().getCryptedMail();
    }

    /**
     * Joins the parts with a single-space separator via `StringUtils.join`.
     */
    private String getTaskId(Object... objItems) {
        return StringUtils.join(objItems, " ");
    }
}
