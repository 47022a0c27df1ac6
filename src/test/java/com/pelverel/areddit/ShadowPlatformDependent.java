package com.pelverel.areddit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava's PlatformDependent asks the system class loader for android.os.Build$VERSION, whose
 * uninstrumented initialiser fails there (an Error RxJava does not catch), and every ring buffer
 * (observeOn, publish, ...) fails with it. Under Robolectric it sees the host JVM instead.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowPlatformDependent {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
