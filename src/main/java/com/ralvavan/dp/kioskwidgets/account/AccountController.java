package com.ralvavan.dp.kioskwidgets.account;

import android.content.Context;

import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.kiosk.R;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.DialogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller to set the AccountLayout to help the user link his device to his account, to unlink it or
 * to create his account etc.
 *
 */
public class AccountController extends KioskController implements AccountActionListener, KioskKitConnectionListener, AccountControllerInterface {

    /** Account listeners*/
    protected CopyOnWriteArrayList<AccountControllerListener> _accountLayoutlistener = new CopyOnWriteArrayList<>();
    /** Current email*/
    protected String _email;
    /** Current password*/
    protected String _password;
    /** Whether the mail format must be checked*/
    protected boolean _checkMailFormat;

    /**
     * Controller to manage the Account Layout
     *
     * @param context
     *      The context
     */
    public AccountController(Context context) {
        super(context);
        _kkController.addKioskKitConnectionListener(this);
    }

    /**
     *
     * @param accountControllerListener
     *      The account controller listener
     * @param dialogListener
     *      Dialogs retriever
     */
    public void initialize(AccountControllerListener accountControllerListener, KioskDialogListener dialogListener) {
        addAccountControllerListener(accountControllerListener);

        setKioskDialogListener(dialogListener);
    }

    /**
     * Adds an AccountLayoutListener in a list of all the AccountLayoutListeners
     * @param listener the AccountLayoutListener
     */
    public void addAccountControllerListener(AccountControllerListener listener) {
        if(listener != null){
            listener.addAccountActionListener(this);
        }
        if (!_accountLayoutlistener.contains(listener)){
            _accountLayoutlistener.add(listener);
        }
    }

    public void removeAccountControllerListener(AccountControllerListener listener){
        if(listener != null){
            listener.addAccountActionListener(null);
        }
        _accountLayoutlistener.remove(listener);
    }

    @Override
    public void onStart() {
        //nothing
    }

    @Override
    public void onStop() {
        // nothing    
    }

    @Override
    public void onResume() {
        _kkController.addKioskKitConnectionListener(this);
    }

    @Override
    public void onPause() {
        _kkController.removeKioskKitConnectionListener(this);
    }

    /**
     * Link the user's device with his account
     * @param login
     *      The user's account email
     * @param password
     *      The user's account password 
     */
    public void linkDeviceWithUser(final String login, final String password){
        linkDeviceWithUser(login, password, false);
    }

    /** 
     * Link the user's device with his account
     * @param login
     *      The user's account email
     * @param password
     *      The user's account password
     * @param checkMailFormat
     *      Must we check if the mail format is valid
     */
    public void linkDeviceWithUser(final String login, final String password, boolean checkMailFormat){
        TouchLocker.getInstance().lock();
        _email = login;
        _password = password;
        _checkMailFormat = checkMailFormat;

        _kkController.linkDeviceWithUser(_email, _password);
    }

    @Override
    public void linkOrCreateAccount(final String login, final String password, boolean checkMailFormat){
        TouchLocker.getInstance().lock();
        _email = login;
        _password = password;
        _checkMailFormat = checkMailFormat;

        _kkController.lookUpUserAccount(_email);
    }

    /**
     *
     * @param email The email address of the account
     * @param listener Listener to know if the system succeed
     */
    public void resetPassword(final String email, final OnResetPasswordListener listener){
        TouchLocker.getInstance().lock();
        _kkController.resetUserPassword(email, new OnResetPasswordListener() {
            @Override
            public void onResetPassword(ConnectionError error) {
                TouchLocker.getInstance().unlock();
                listener.onResetPassword(error);
            }
        });
    }

    /**
     * Requests an update of the user rights.
     * @param kioskKitUpdateUserRightsListener a KioskKitUpdateUserRightsListener
     */
    public void requestUpdateUserRights(KioskKitUpdateUserRightsListener kioskKitUpdateUserRightsListener) {
        _kkController.requestUpdateUserRights(kioskKitUpdateUserRightsListener);
    }

    /**
     * Show the dialog to prompt the user to unlink his device from his account
     */
    public void promptUnlink() {
        performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(R.string.account),
                _context.getResources().getString(R.string.do_you_want_to_unlink_this_device_from_this_account__),
                new DialogUtils.SimpleQuestionListener() {
                    public void dialogResponse(boolean positive, Object tag) {
                        if (positive) {
                            unlinkDeviceWithUser();
                        } else {
                            TouchLocker.getInstance().unlock();
                            performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                        }
                    }

                    public void dialogCancelled(Object tag) {
                        TouchLocker.getInstance().unlock();
                        performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                    }
                });
    }

    /**
     * Unlink the user's device from his account
     * The account have to be linked before
     */
    public void unlinkDeviceWithUser(){
        TouchLocker.getInstance().lock();
        cancelAllTasks();
        _kkController.unlinkDeviceWithUser();
    }

    public void createAccountWithNoPreviousDialog(final String login, final String password, boolean checkMailFormat){
        createAccountWithNoPreviousDialog(login, password, null, checkMailFormat);
    }

    /**
     * Create an account without asking the user for confirmation.
     *
     * @param login
     *      The user's account email
     * @param password
     *      The user's account password
     * @param metaDatas
     *      The account metadata
     * @param checkMailFormat
     *      Must we check if the mail format is valid
     */
    public void createAccountWithNoPreviousDialog(final String login, final String password, final Map<String, Object> metaDatas, boolean checkMailFormat){
        _email = login;
        _password = password;
        _checkMailFormat = checkMailFormat;
        _kkController.createUserAccount(_email, Account.ConnectionType.AvePublishingType, _password, metaDatas, _checkMailFormat);
    }

    private void createAccount() {
        createAccount(_email, _password);
    }

    /**
     * Create an account :
     * Asks the user for confirmation, then creates the account with the current email and password.
     *
     * @param email
     *      The user's account email
     * @param password
     *      The user's account password
     */
    public void createAccount(final String email, final String password){
        _email = email;
        _password = password;
        performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(R.string.new_account),
                _context.getResources().getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__),
                new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean positive, Object tag) {
                        if (positive) {
                            _kkController.createUserAccount(_email, _password, _checkMailFormat);
                        } else {
                            TouchLocker.getInstance().unlock();
                            performAccountLinked(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                        }
                    }

                    @Override
                    public void dialogCancelled(Object tag) {
                        TouchLocker.getInstance().unlock();
                        performAccountLinked(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                    }
                });
    }

    @Override
    public void setUserDataPersistent(boolean rememberUserDatas) {
        _kkController.setIsUserDataPersistent(rememberUserDatas);
    }

    @Override
    public void onAccountLinked(KioskKitController controller, String email, ConnectionError error) {
        if(ConnectionError.isSuccess(error)){
            performAccountLinked(email, error);
        }else{
            performAccountLinked(null, error);
        }
        TouchLocker.getInstance().unlock();
    }

    @Override
    public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {
        if(ConnectionError.isSuccess(error)){
            performAccountUnlinked(error);
            _password = null;
            _email = null;
            _checkMailFormat = false;
        }else{
            performAccountUnlinked(error);
        }
        TouchLocker.getInstance().unlock();
    }    

    @Override
    public void onAccountCreated(KioskKitController controller, ConnectionError error) {
        if(ConnectionError.isSuccess(error)){
            _kkController.linkDeviceWithUser(_email, _password);
        }else {
            TouchLocker.getInstance().unlock();
            performAccountLinked(null, error);
        }
    }

    @Override
    public void onAccountFounded(KioskKitController controller, boolean success) {
        if(success){
            _kkController.linkDeviceWithUser(_email, _password);
        } else {
            createAccount();
        }
    }

    @Override
    public void onAccountFounded(KioskKitController controller, boolean success, ConnectionError error) {
        // NOTHING
    }

    @Override
    public void onForgottenParswordRequestSent(KioskKitController controller,
            ConnectionError error) {
        // NOTHING
    }

    @Override
    public void onAdvantageNumberTested(KioskKitController controller,
            ConnectionError error) {
        // NOTHING
    };

    @Override
    public void onInformationsGot(KioskKitController controller,
            ConnectionError error, Map<String, String> info) {
        // NOTHING    
    }

    /**
     * @return the account name;
     */
    public String getAccountName() {
        return _kkController.getLinkedLogin();
    }

    /**
     * @return the account's metadatas
     */
    public String getAccountMetadatas() {
        return _kkController.getAccountMetadatas();
    }

    @Override
    public void onLinkAccount(String password, String login, boolean checkMailFormat) {
        linkDeviceWithUser(login, password, checkMailFormat);
    }

    @Override
    public void onUnlinkAccount() {
        promptUnlink();
    }

    protected void performAccountLinked(String email, ConnectionError error) {
        for (AccountControllerListener listener : _accountLayoutlistener) {
            if (listener != null) listener.onAccountLinked(email, error);
        }
    }

    protected void performAccountUnlinked(ConnectionError error){
        for (AccountControllerListener listener : _accountLayoutlistener) {
            if (listener != null) listener.onAccountUnlinked(error);
        }
    }

    /**
     * Display a yes/no question {@link android.app.Dialog}
     * @param resourceIconID
     *      The icon of the dialog
     * @param title
     *      The dialog title
     * @param content
     *      The dialog content (Body)
     * @param dialogListener
     *      The listener notified of the user's answer
     */
    protected void showInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener) {
        DialogUtils.showSimpleQuestionDial(_context, R.style.ThemeLightAlertDialog,
                resourceIconID, title, content,
                _context.getString(R.string.yes),
                _context.getString(R.string.no),
                dialogListener, null);
    }

    public boolean isAccountLinked() {
        return _kkController.isLinked();
    }

    public boolean isTester() {
        return _kkController.isTester();
    }

    private void cancelAllTasks() {
        TasksManagerProxy proxy = TasksManagerProxy.getInstance(_context);
        Iterator<Task<?, ?, ?>> tasks = proxy.getTasks();

        while (tasks.hasNext()) {
            Task<?, ?, ?> task = tasks.next();

            proxy.find(task.getId(), new TasksManagerProxy.SearchTaskRequestListener() {

                @Override
                public void onTaskRequestReturned(Task<?, ?, ?> res) {
                    if (res != null) {
                        res.cancel(false);
                    }
                }
            });
        }
    }

    @Override
    public boolean isUserConnected() {
        return _kkController.isLinked();
    }

    @Override
    public String getUsername() {
        return _kkController.getLinkedLogin();
    }

    @Override
    public String getUserEmail() {
        return _kkController.getUserData().getAccount().getMail();
    }

    @Override
    public String getCryptedUserId() {
        return _kkController.getUserData().getAccount().getCryptedMail();
    }

    @Override
    public UserData getUserData() {
        return _kkController.getUserData();
    }

}
