package com.lorletix.cinemaframework;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * Wraps another loader and sends class lookups to substitute classes; resource and assertion calls
 * pass straight through.
 */
public class VrClassLoader extends ClassLoader {

    private ClassLoader mClassLoader;

    public VrClassLoader(ClassLoader parent) {
        mClassLoader = parent;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {

        // Matching is by suffix, so any class whose name ends this way is replaced, in any
        // package. The checks run in order and later ones win, so a name ending in "WebView"
        // always resolves to VrWebView.
        if(name.endsWith("EditText")) {
            name = "com.lorletix.cinemaframework.VrEditText";
        }
        if(name.endsWith("SurfaceView")) {
            name = "com.lorletix.cinemaframework.VrSurfaceView";
        }
        if(name.endsWith("WebView")) {
            name = "com.lorletix.cinemaframework.VrWebView";
        }

        // The substitute classes must be reachable from the wrapped loader, otherwise
        // ClassNotFoundException is thrown for the rewritten name.
        return mClassLoader.loadClass(name);
    }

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
