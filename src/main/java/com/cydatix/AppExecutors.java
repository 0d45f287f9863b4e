package com.cydatix;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Background executors: one thread for database work, so writes run in order, and a small pool
 * for network work.
 */
public class AppExecutors {

    private final Executor mDiskIO = Executors.newSingleThreadExecutor();
    private final Executor mNetworkIO = Executors.newFixedThreadPool(3);

    public Executor diskIO() {
        return mDiskIO;
    }

    public Executor networkIO() {
        return mNetworkIO;
    }
}
