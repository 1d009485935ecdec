package com.ralvavan.utils.os;

import java.util.concurrent.Executor;

/**
 * Runs {@link Task}s.
 */
public interface IExecutor extends Executor {
}
