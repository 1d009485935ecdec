/*
 * One callback returns the voucher code it handled, with a ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface VoucherListener
{
    void onVoucherFinished(String voucherCode, ConnectionError error);
}
