/*
 * Presents sign in, register, password reset and log out as children of one ViewFlipper, shown
 * either inside an alert dialog or as a plain view depending on the flag given to newInstance.
 * onCreate runs first and fetches the account controller and that flag. createBindView, called
 * from onCreateDialog or onCreateView, then inflates the layout, wires the buttons and picks the
 * starting child. The child views report results through the AccountListener methods here, which
 * clear kiosk caches and pass the outcome to a host activity implementing OnAccountDialogListener.
 * Typed login text moves between children and survives recreation through the saved-state bundle.
 */
package com.ralvavan.afdptemplatemodule.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.ralvavan.afdptemplatemodule.ModuleKioskApplication;
import com.ralvavan.afdptemplatemodule.R;
import com.ralvavan.afdptemplatemodule.account.view.AccountView;
import com.ralvavan.afdptemplatemodule.account.view.LoginView;
import com.ralvavan.afdptemplatemodule.account.view.LogoutView;
import com.ralvavan.afdptemplatemodule.account.view.RegisterView;
import com.ralvavan.afdptemplatemodule.account.view.ResetPasswordView;
import com.ralvavan.afdptemplatemodule.account.view.listener.AccountListener;
import com.ralvavan.afdptemplatemodule.utils.KioskParams;
import com.ralvavan.afdptemplatemodule.webview.WebViewActivity;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerInterface;

public class AccountDialogFragment extends DialogFragment implements AccountListener {

    /**
     * Children are indexed by the position constants below: 0 sign in, 1 register, 2 reset
     * password, 3 log out.
     */
    protected ViewFlipper _connectRegisterViewFlipper;
    protected Button _backToSignInFromRegisterBtn;
    protected View _inflatedView;
    protected AccountControllerInterface _accountController;
    protected LoginView _loginView;
    protected LogoutView _logoutView;
    protected RegisterView _registerView;
    protected ResetPasswordView _resetPasswordView;
    protected View _backToSignInFromResetBtn;
    protected View _registerBtn;
    protected View _resetPasswordBtn;
    protected View _sendEmailBtn;

    /**
     * Set only when the host context implements OnAccountDialogListener and cleared on detach, so
     * every use checks it for null.
     */
    protected OnAccountDialogListener _accountListener;

    /**
     * True when the screens are embedded as a normal view; false when they are shown inside the
     * alert dialog.
     */
    protected boolean _usedAsFragment;

    public static final String ACCOUNT_DIALOG_FRAGMENT_TAG_LOGIN = "account";
    public static final String ACCOUNT_DISMISS_MESSAGE = "account_message";
    public static final int OPEN_ACCOUNT_VALUE = 0;
    public static final int OPEN_ACCOUNT_CREATION_VALUE = 1;
    /**
     * Serves both as an optional argument that chooses the first screen and as the saved-state key
     * for the displayed child.
     */
    public static final String ARG_SELECTED_INDEX = "ARG_SELECTED_INDEX";

    /**
     * Flipper child indexes, passed straight to setDisplayedChild, so they must match the child
     * order in the account_dialog_fragment layout.
     */
    private static final int SIGN_IN_POSITION = 0;
    private static final int SIGN_UP_POSITION = 1;
    private static final int RESET_POSITION = 2;
    private static final int LOG_OUT_POSITION = 3;

    private static final String ARG_CURRENT_LOGIN = "ARG_CURRENT_LOGIN";

    private static final String ARG_USED_AS_FRAGMENT = "ARG_USED_AS_FRAGMENT";

    /**
     * Swipe animations loaded in buildAnimations. In-left is paired with out-right when returning
     * to sign in; in-right is paired with out-left when moving forward to register or reset.
     */
    private Animation _inLeft;
    private Animation _outRight;
    private Animation _inRight;
    private Animation _outLeft;

    /**
     * Maps the integer from KioskParams.getResetPasswordMode to whether the reset button is shown;
     * only none hides it.
     */
    public enum ResetPasswordMode {

        none(-1),
        byDefault(0),
        byURL(1);

        int mode;

        ResetPasswordMode(int mode) {
            this.mode = mode;
        }

        /**
         * Linear search over the values. An id other than -1, 0 or 1 throws
         * IllegalArgumentException, which propagates out of buildFlipViews.
         */
        public static ResetPasswordMode fromId(int mode) {

            for (ResetPasswordMode f : values()) {
                if(f.mode == mode) {
                    return f;
                }
            }

            throw new IllegalArgumentException();
        }

        ;

    }

    /**
     * Success text set by the account callbacks and handed to the listener's onDismiss under
     * ACCOUNT_DISMISS_MESSAGE; it stays null if no account action happened.
     */
    protected String _dismissMessage;

    /**
     * Set by onCancel so that the onDismiss following a cancel does not notify the listener a
     * second time.
     */
    private boolean _cancelled;

    public interface OnAccountDialogListener {
        /**
         * Callback when account is linked
         */
        void onAccountLinked();

        /**
         * Callback when account is unlinked
         */
        void onAccountUnlinked();

        /**
         * Callback when account is created
         */
        void onAccountCreated();

        void onDismiss(@Nullable Bundle arguments);
    }

    /**
     * Marker type: when the host implements it, successful account actions are reported to it
     * without dismissing the dialog.
     */
    public interface OnForceLoginListener extends OnAccountDialogListener {

    }

    /**
     * The mode is stored in the arguments so it survives recreation; onCreate reads it back.
     */
    public static AccountDialogFragment newInstance(boolean usedAsFragment) {
        AccountDialogFragment myMeta = new AccountDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_USED_AS_FRAGMENT, usedAsFragment);
        myMeta.setArguments(args);

        return myMeta;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The themed wrapper styles the alert dialog itself; the account views are inflated
        // separately with the activity's inflater.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_Light_redeem));

        // Builds the content view first, because the builder needs _inflatedView to be non-null.
        createBindView(savedInstanceState);

        builder.setView(_inflatedView);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // While not linked, the flipper measures every child, hidden ones included, so the dialog
        // keeps the size of the largest screen instead of resizing on each flip.
        _connectRegisterViewFlipper.setMeasureAllChildren(!KioskKitController.getInstance(getActivity()).isLinked());

        return dialog;
    }

    private void createBindView(Bundle savedInstanceState) {
        initInflatedView();
        buildFlipViews();

        // A connected user always gets the log-out view. Otherwise the argument index is used,
        // else sign in, and any saved index overrides both. Example: not connected, argument 1 and
        // saved state holding 2 give the reset view.
        int selectedIndex = LOG_OUT_POSITION;
        if (!_accountController.isUserConnected()) {
            if (getArguments() != null && getArguments().containsKey(ARG_SELECTED_INDEX)) {
                selectedIndex = getArguments().getInt(ARG_SELECTED_INDEX);
            } else {
                selectedIndex = SIGN_IN_POSITION;
            }

            if (savedInstanceState != null) {
                selectedIndex = savedInstanceState.getInt(ARG_SELECTED_INDEX, selectedIndex);

                String currentLogin = savedInstanceState.getString(ARG_CURRENT_LOGIN, "");

                // A saved login is restored only into the sign-in or register view; for other
                // indexes it is dropped.
                if (!TextUtils.isEmpty(currentLogin)) {
                    if (selectedIndex == SIGN_IN_POSITION)
                        _loginView.setLogin(currentLogin);
                    else if (selectedIndex == SIGN_UP_POSITION)
                        _registerView.setLogin(currentLogin);
                }
            }
        }
        _connectRegisterViewFlipper.setDisplayedChild(selectedIndex);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because createBindView, run later from onCreateDialog or onCreateView,
        // queries it for the connection state.
        _accountController = ModuleKioskApplication.getInstance().getKioskControllerFactory().getAccountController();


        // Arguments take precedence over saved state for the mode flag.
        if (getArguments() != null && getArguments().containsKey(ARG_USED_AS_FRAGMENT)) {
            _usedAsFragment = (Boolean) getArguments().get(ARG_USED_AS_FRAGMENT);
        } else if (savedInstanceState != null) {
            _usedAsFragment = savedInstanceState.getBoolean(ARG_USED_AS_FRAGMENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Embedded mode builds the view here. In dialog mode the view was already built in
        // onCreateDialog, and getDialog() must return that dialog.
        if (_usedAsFragment) {
            createBindView(savedInstanceState);

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            return _inflatedView;
        } else {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(ARG_USED_AS_FRAGMENT, _usedAsFragment);

        // The displayed index is always saved, but createBindView reads it back only when the user
        // is not connected.
        outState.putInt(ARG_SELECTED_INDEX, _connectRegisterViewFlipper.getDisplayedChild());

        // The login text prefers the sign-in field and falls back to the register field; nothing
        // is stored when both are empty.
        String login = _loginView.getLogin();
        if (TextUtils.isEmpty(login))
            login = _registerView.getLogin();

        if (!TextUtils.isEmpty(login))
            outState.putString(ARG_CURRENT_LOGIN, login);
    }

    private View initInflatedView() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent so it can be handed either to the dialog builder or returned
        // directly from onCreateView.
        _inflatedView = inflater.inflate(R.layout.account_dialog_fragment, null);

        _connectRegisterViewFlipper = (ViewFlipper) _inflatedView.findViewById(R.id.viewFlipper);
        _loginView = (LoginView) _inflatedView.findViewById(R.id.loginView);
        _registerBtn = _inflatedView.findViewById(R.id.registerBtn);
        _resetPasswordBtn = _inflatedView.findViewById(R.id.forgotPassword);
        _registerView = (RegisterView) _inflatedView.findViewById(R.id.registerView);
        _backToSignInFromRegisterBtn = (Button) _inflatedView.findViewById(R.id.backButtonFromRegister);
        _resetPasswordView = (ResetPasswordView) _inflatedView.findViewById(R.id.resetPasswordView);
        _backToSignInFromResetBtn = _inflatedView.findViewById(R.id.backButtonFromReset);
        _sendEmailBtn = _inflatedView.findViewById(R.id.sendEmail);
        _logoutView = (LogoutView) _inflatedView.findViewById(R.id.logoutView);

        // Listeners are attached right after lookup; onPause detaches them and onResume attaches
        // them again.
        addAccountViewListeners();

        if (_usedAsFragment) {
            _loginView.findViewById(R.id.accountTitle).setVisibility(View.GONE);
        }

        return _inflatedView;
    }

    private void buildFlipViews() {
        // When account creation is disabled, the register button is made INVISIBLE and keeps its
        // layout space. Otherwise a click opens the in-dialog register view if the configured URL
        // is empty, or the web page if the URL is set.
        if (!getResources().getBoolean(R.bool.afsmt_create_account_enable)) {
            _registerBtn.setVisibility(View.INVISIBLE);
        } else {
            _registerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String createAccountUrl = getContext().getResources().getString(R.string.afsmt_create_account_url);
                    if (TextUtils.isEmpty(createAccountUrl)) {
                        showRegisterView();
                    } else {
                        openCreateAccountWebView();
                    }
                }
            });
        }

        _backToSignInFromRegisterBtn.setOnClickListener(onBackToSignIn());
        _backToSignInFromResetBtn.setOnClickListener(onBackToSignIn());


        // The reset button is hidden only for mode none. Otherwise the click chooses between the
        // web page and the in-dialog view from canResetPasswordByURL, not from the mode value
        // itself.
        ResetPasswordMode resetPasswordMode = ResetPasswordMode.fromId(KioskParams.getResetPasswordMode(getContext()));
        if (resetPasswordMode.equals(ResetPasswordMode.none)) {
            _resetPasswordBtn.setVisibility(View.GONE);
        } else {
            _resetPasswordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (KioskParams.canResetPasswordByURL(getContext())) {
                        openResetPasswordWebView();
                    } else {
                       showResetPasswordView();
                    }
                }
            });
        }

        _sendEmailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a click that arrives after the fragment has been detached from its
                // activity.
                if (getActivity() != null) {
                    _resetPasswordView.displayNotification();
                }
            }
        });

        buildAnimations();
    }

    /**
     * Returns a fresh listener on each call; both back buttons share the same behaviour of
     * returning to sign in.
     */
    private View.OnClickListener onBackToSignIn() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnectView();
            }
        };
    }

    private void buildAnimations() {
        _inLeft = AnimationUtils.loadAnimation(getActivity(),
                R.anim.swipe_in_left);
        _outRight = AnimationUtils.loadAnimation(getActivity(),
                R.anim.swipe_out_right);
        _inRight = AnimationUtils.loadAnimation(getActivity(),
                R.anim.swipe_in_right);

        _outLeft = AnimationUtils.loadAnimation(getActivity(),
                R.anim.swipe_out_left);

        // The register back button is disabled for the length of the in-left animation, and the
        // register button for the in-right animation, so a tap cannot start a new flip
        // mid-transition.
        _inLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _backToSignInFromRegisterBtn.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _backToSignInFromRegisterBtn.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        _inRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _registerBtn.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _registerBtn.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Returns to sign in with a backward swipe, carrying over the login from the register view, or
     * from the reset view when the register field is empty.
     */
    private void showConnectView() {
        _connectRegisterViewFlipper.setInAnimation(_inLeft);
        _connectRegisterViewFlipper.setOutAnimation(_outRight);

        _connectRegisterViewFlipper.setDisplayedChild(0);

        String login;
        if (!TextUtils.isEmpty(_registerView.getLogin()))
            login = _registerView.getLogin();
        else {
            // the case when coming from reset password view
            login = _resetPasswordView.getLogin();
        }
        refreshAllViews(_loginView, login);
        _loginView.setLogin(login);
    }

    /**
     * Forward swipe to register; the login typed on the sign-in view is copied across.
     */
    private void showRegisterView() {
        _connectRegisterViewFlipper.setInAnimation(_inRight);
        _connectRegisterViewFlipper.setOutAnimation(_outLeft);

        _connectRegisterViewFlipper.setDisplayedChild(1);

        String login = _loginView.getLogin();
        refreshAllViews(_registerView, login);
        _registerView.setLogin(login);
    }

    /**
     * Forward swipe to reset, copying the sign-in login the same way.
     */
    private void showResetPasswordView() {
        _connectRegisterViewFlipper.setInAnimation(_inRight);
        _connectRegisterViewFlipper.setOutAnimation(_outLeft);

        _connectRegisterViewFlipper.setDisplayedChild(2);

        String login = _loginView.getLogin();
        refreshAllViews(_resetPasswordView, login);
        _resetPasswordView.setLogin(login);
    }

    /**
     * Refreshes all three input views, then sets the login on the target; the callers set it once
     * more afterwards.
     */
    private void refreshAllViews(AccountView inputToUpdate, String loginToSet) {
        _loginView.refreshUI();
        _registerView.refreshUI();
        _resetPasswordView.refreshUI();
        inputToUpdate.setLogin(loginToSet);
    }

    /**
     * Detaching the listeners while paused stops the child views from calling back into a fragment
     * that is not in the foreground.
     */
    @Override
    public void onPause() {
        removeListeners();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        addAccountViewListeners();
        // Reports a screen view to analytics under the tag "account" on every resume.
        ModuleKioskApplication.getInstance().getKioskControllerFactory().getAnalyticsController().sendView(ACCOUNT_DIALOG_FRAGMENT_TAG_LOGIN);
    }


    private void removeListeners() {
        _logoutView.setAccountListener(null);
        _loginView.setAccountListener(null);
        _registerView.setAccountListener(null);
        _resetPasswordView.setAccountListener(null);
        _logoutView.setAccountListener(null);
    }

    private void addAccountViewListeners() {
        _loginView.setAccountListener(this);
        _registerView.setAccountListener(this);
        _resetPasswordView.setAccountListener(this);
        _logoutView.setAccountListener(this);
    }

    @Override
    public void onAccountLinked() {
        // Issue, title and subscription caches are cleared first, even when no listener is
        // attached. Without a listener, the dialog stays open and no message is recorded.
        ModuleKioskApplication.getInstance().getKioskKitManagerFactory().getIssueManager().invalidateCaches();
        ModuleKioskApplication.getInstance().getKioskKitServiceFactory().getTitleService().invalidateRequestCache();
        ModuleKioskApplication.getInstance().getKioskKitServiceFactory().getTitleService().invalidateQueriesCache();
        ModuleKioskApplication.getInstance().getKioskKitServiceFactory().getSubscriptionService().invalidateCaches();


        if(_accountListener != null) {
            // Hosts implementing OnForceLoginListener keep the dialog open; for other hosts it is
            // dismissed.
            if(!(_accountListener instanceof OnForceLoginListener)) {
                dismiss();
            }

            _dismissMessage = getResources().getString(R.string.login_successfully);
            _accountListener.onAccountLinked();
        }
    }

    @Override
    public void onAccountUnlinked() {
        ModuleKioskApplication.getInstance().getKioskKitManagerFactory().getIssueManager().invalidateCaches();
        ModuleKioskApplication.getInstance().getKioskKitServiceFactory().getTitleService().invalidateRequestCache();
        ModuleKioskApplication.getInstance().getKioskKitServiceFactory().getTitleService().invalidateQueriesCache();
        ModuleKioskApplication.getInstance().getKioskKitServiceFactory().getSubscriptionService().invalidateCaches();


        // Same sequence as onAccountLinked, with the logout message.
        if(_accountListener != null) {
            if (!(_accountListener instanceof OnForceLoginListener)) {
                dismiss();
            }

            _dismissMessage = getResources().getString(R.string.logout_successfully);
            _accountListener.onAccountUnlinked();
        }
    }

    @Override
    public void onAccountCreated() {
        // No caches are cleared on account creation, unlike on link and unlink.
        if(_accountListener != null) {
            if(!(_accountListener instanceof OnForceLoginListener)) {
                dismiss();
            }

            _dismissMessage = getResources().getString(R.string.sign_in_successfully);
            _accountListener.onAccountCreated();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host activity that does not implement the interface receives no callbacks at all.
        if (context instanceof  OnAccountDialogListener) {
            _accountListener = (OnAccountDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        _accountListener = null;
    }

    /**
     * Re-reads the create-account URL and starts WebViewActivity with it under ARG_URL; an empty
     * URL does nothing.
     */
    private void openCreateAccountWebView() {
        String url = getContext().getResources().getString(R.string.afsmt_create_account_url);
        if(!TextUtils.isEmpty(url)) {
            Intent webView = new Intent(getContext(), WebViewActivity.class);
            webView.putExtra("ARG_URL", url);
            getContext().startActivity(webView);
        }
    }

    /**
     * Same as the create-account page, but with the forgot-password URL.
     */
    private void openResetPasswordWebView() {
        String url = getResources().getString(R.string.afsmt_forgot_password_url);
        if(!TextUtils.isEmpty(url)) {
            Intent webView = new Intent(getContext(), WebViewActivity.class);
            webView.putExtra("ARG_URL", url);
            getContext().startActivity(webView);
        }
    }

    @Override
    public void onDisplayMessageToLoginView(String message, boolean isAnError) {
        // Switches to sign in before showing the message, so the message is visible whichever
        // child was current.
        showConnectView();
        _loginView.displayMessage(message, isAnError);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The bundle always carries the message key, whose value may be null when no account
        // action succeeded.
        Bundle args = new Bundle();
        args.putString(ACCOUNT_DISMISS_MESSAGE, _dismissMessage);

        // After a cancel, onCancel has already notified the listener with null, so this call skips
        // it and resets the flag for the next dismissal.
        if (_accountListener != null && !_cancelled) {
            _accountListener.onDismiss(args);
        }
        _cancelled = false;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel reports null arguments, so the listener can tell it apart from a normal
        // dismissal.
        super.onCancel(dialog);
        _cancelled = true;

        if (_accountListener != null) {
            _accountListener.onDismiss(null);
        }
    }
}
