package com.cydatix;

import android.app.Application;

import com.cydatix.db.AppDatabase;

import java.util.concurrent.Executor;

/**
 * The application: holds the executors and hands out the repository over the single database.
 * The main executor is Context's own getMainExecutor().
 */
public class App extends Application {

    private AppExecutors mAppExecutors;
    private DataRepository mRepository;

    @Override
    public void onCreate() {
        super.onCreate();

        mAppExecutors = new AppExecutors();
    }

    public synchronized DataRepository getRepository() {
        if (mRepository == null) {
            mRepository = new DataRepository(AppDatabase.getInstance(this, mAppExecutors));
        }
        return mRepository;
    }

    public Executor getIOExecutor() {
        return mAppExecutors.diskIO();
    }

    public Executor getNetworkExecutor() {
        return mAppExecutors.networkIO();
    }
}
