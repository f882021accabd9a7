/*
 * Loads classes through a wrapped loader after rewriting three exact platform class names to this
 * package's Vr replacements: EditText, SurfaceView and WebView. Resource lookups and
 * assertion-status calls pass straight to the wrapped loader unchanged.
 */
package com.lorletix.cinemaframework;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

public class VrClassLoader extends ClassLoader {

    private ClassLoader mClassLoader;

    /**
     * The given loader becomes the delegate; the superclass is built with its default parent, so
     * only the overridden methods use mClassLoader.
     */
    public VrClassLoader(ClassLoader parent) {
        mClassLoader = parent;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {

        // Only the platform classes themselves are replaced; subclasses and other classes with
        // the same name ending load as they are.
        if(name.equals("android.widget.EditText")) {
            name = "com.lorletix.cinemaframework.VrEditText";
        }
        if(name.equals("android.view.SurfaceView")) {
            name = "com.lorletix.cinemaframework.VrSurfaceView";
        }
        if(name.equals("android.webkit.WebView")) {
            name = "com.lorletix.cinemaframework.VrWebView";
        }

        // The delegate must be able to see the Vr classes; for example, "android.webkit.WebView"
        // becomes "com.lorletix.cinemaframework.VrWebView", and that Class object is returned in
        // place of the platform one.
        return mClassLoader.loadClass(name);
    }

    /**
     * Resource names are not rewritten, only class names.
     */
    @Override
    public URL getResource(String resName) {
        return mClassLoader.getResource(resName);
    }

    @Override
    public Enumeration<URL> getResources(String resName) throws IOException {
        return mClassLoader.getResources(resName);
    }

    @Override
    public InputStream getResourceAsStream(String resName) {
        return mClassLoader.getResourceAsStream(resName);
    }

    @Override
    public void setDefaultAssertionStatus(boolean enabled) {
        mClassLoader.setDefaultAssertionStatus(enabled);
    }

    @Override
    public void setPackageAssertionStatus(String packageName, boolean enabled) {
        mClassLoader.setPackageAssertionStatus(packageName, enabled);
    }

    @Override
    public void setClassAssertionStatus(String className, boolean enabled) {
        mClassLoader.setClassAssertionStatus(className, enabled);
    }

    @Override
    public void clearAssertionStatus() {
        mClassLoader.clearAssertionStatus();
    }
}
