package com.quanetia.android.app.ica;

import com.quanetia.android.app.ica.db.OrmLiteDatabaseHelper;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives each test a new app, while the app's singletons live on in the test
 * class's sandbox: closing the database helper lets the next test start from a new database.
 */
public final class TestState {
    private TestState() {
    }

    public static void reset() {
        OrmLiteDatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).close();
    }
}
