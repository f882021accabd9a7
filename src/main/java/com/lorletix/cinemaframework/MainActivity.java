/*
 * Supplies the WebViewActivity class name as BaseActivity's first-activity name.
 */
package com.lorletix.cinemaframework;

public class MainActivity  extends BaseActivity {

    @Override
    protected String getFirstActivityName() {
        return "com.lorletix.cinemaframework.WebViewActivity";
    }
}
