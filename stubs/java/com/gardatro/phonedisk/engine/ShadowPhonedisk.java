package com.gardatro.phonedisk.engine;

import com.gardatro.phonedisk.Phonedisk;

import org.robolectric.annotation.Implements;

/** Placeholder: the engine helper replaces this file. */
@Implements(Phonedisk.class)
public class ShadowPhonedisk {
}
