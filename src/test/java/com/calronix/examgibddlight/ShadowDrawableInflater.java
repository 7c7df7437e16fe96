/*
 * Robolectric shadow that intercepts DrawableInflater construction. It runs the real constructor
 * with this class's own class loader in place of the one passed in, so drawable classes the
 * inflater later loads by name come from the sandbox.
 */
package com.calronix.examgibddlight;

import android.content.res.Resources;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fix, named in robolectric.properties. AppCompat's TintResources is built through the old
 * Resources constructor, which takes the JVM's system class loader; under Robolectric that loader
 * holds an uninstrumented Android, so framework drawables loaded by class name (the progress
 * dialogs' spinner) would not be Drawables of the sandbox. The inflater loads them in the sandbox.
 */
@Implements(value = DrawableInflater.class, isInAndroidSdk = false)
public class ShadowDrawableInflater {
    /**
     * The instance under construction, injected by Robolectric; the real constructor runs on it.
     */
    @RealObject
    public DrawableInflater realInflater;

    @Implementation
    protected void __constructor__(Resources resources, ClassLoader classLoader) {
        // Only the class loader is swapped and resources pass through. The classLoader argument is
        // ignored, so every inflater built during a test uses the sandbox loader.
        Shadow.invokeConstructor(DrawableInflater.class, realInflater,
                ClassParameter.from(Resources.class, resources),
                ClassParameter.from(ClassLoader.class, ShadowDrawableInflater.class.getClassLoader()));
    }
}
