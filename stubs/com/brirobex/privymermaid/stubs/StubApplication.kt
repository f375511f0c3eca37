// Stand-in for the device: Robolectric has no Android Keystore. This test application installs
// AndroidKeyStoreProvider under the name "AndroidKeyStore" before any of the app's code runs
// (robolectric.properties names it for every test and for the start).
package com.brirobex.privymermaid.stubs

import android.app.Application
import java.security.Security

class StubApplication : Application() {
    override fun onCreate() {
        // A provider left by an earlier sandbox belongs to another class loader, so it is replaced.
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
        super.onCreate()
    }
}
