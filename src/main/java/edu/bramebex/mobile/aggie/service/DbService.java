/*
 * Keeps one lazily created DataSource built from the application context, so every caller of
 * getInstance().getDataSource() works against the same store.
 */
package edu.bramebex.mobile.aggie.service;

import edu.bramebex.mobile.aggie.MainApplication;
import edu.bramebex.mobile.aggie.data.DataSource;

public class DbService {

    private static DbService dbServiceInstance;
    private DataSource mDataSource;

    private DbService() {
        mDataSource = new DataSource(MainApplication.getContext());
    }

    public static DbService getInstance() {
        if (dbServiceInstance == null) {
            dbServiceInstance = new DbService();
        }
        return dbServiceInstance;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }
}
