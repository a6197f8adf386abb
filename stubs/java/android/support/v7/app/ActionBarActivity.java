// Stand-in: the support library's ActionBarActivity (appcompat-v7), a plain Activity here.
package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActionBarActivity (appcompat-v7 comes only as AARs that need
 * their own resources). Its one caller uses nothing beyond Activity, whose platform action bar
 * serves it.
 */
public class ActionBarActivity extends Activity {
}
