/*
 * Voucher outcome callback; both methods echo back the voucher code that was used.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitVoucherListener
{
    void onUseVoucherCompleted(String voucherCode);
    void onUseVoucherFailed(String voucherCode, ConnectionError error);
}
