/*
 * Declares one callback, onDemoEnabled, which takes no arguments and returns nothing.
 */
package com.ralvavan.dp.connection.listener;

public interface DemoListener
{
    void onDemoEnabled();
}
