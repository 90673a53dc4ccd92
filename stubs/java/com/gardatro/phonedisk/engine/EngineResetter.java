package com.gardatro.phonedisk.engine;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Part of the stand-in for libphonedisk: has Robolectric call ShadowPhonedisk.reset() after each
 * test (it runs the resetters of shadows only through providers like this one).
 */
public class EngineResetter implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        if (tracker.isClassLoaded(Engine.class.getName())) {
            ShadowPhonedisk.reset();
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
