package com.ralvavan.storekit.view.restore;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.kiosk.R;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;

/**
 * Asks whether to restore the purchases of the store account, and restores them.
 */
public class RestoreDialog {

    private final Context _context;
    private int _messageId = R.string.restore_dialog_message;

    public RestoreDialog(Context context) {
        _context = context;
    }

    /**
     * Tell the user the item was already bought with the store account (before asking to restore).
     */
    public void displayGenericMessageAlreadyPurchase() {
        _messageId = R.string.restore_dialog_already_purchased_message;
    }

    public void show() {
        new AlertDialog.Builder(_context)
                .setTitle(R.string.restore_dialog_title)
                .setMessage(_messageId)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restore();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void restore() {
        KioskKitController.getInstance(_context).restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {
            @Override
            public void onAllTransactionsRestored(final ConnectionError error) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(_context, ConnectionError.isSuccess(error) ? R.string.restore_success : R.string.restore_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
            }

            @Override
            public void onTransactionRestoring(TransactionData transaction, int index, int total) {
            }
        });
    }
}
