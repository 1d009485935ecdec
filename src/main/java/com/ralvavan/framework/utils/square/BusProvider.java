package com.ralvavan.framework.utils.square;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one event bus. Events may be posted from any thread.
 */
public class BusProvider {

    private static final Bus sBus = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return sBus;
    }
}
