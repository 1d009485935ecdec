/*
 * Declares no methods at all, so it serves only as a marker type.
 */
package com.ralvavan.dp.connection.listener;

public interface OnRequestSentListener
{
}
