/*
 * Gives every screen an action bar painted with the settings' ActionBarBgColor. onCreate picks a
 * light or dark action-bar theme from that colour's contrast, then paints the bar. showFragment
 * puts a fragment into the content area once, so subclasses call it right after super.onCreate.
 */
package com.wellaren.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.admob.account.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ColorUtils;

/** Each screen's action bar takes the settings' ActionBarBgColor, with a title that reads on it. */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Color.parseColor throws IllegalArgumentException on text it cannot read, so
        // ActionBarBgColor must be in a form such as "#RRGGBB".
        int barColor = Color.parseColor(((ApplicationContext) getApplication()).appConfig.theme.ActionBarBgColor);
        // A WHITE contrast means the bar is dark, so the dark-action-bar theme gives it light
        // title text. setTheme has to run before super.onCreate to take effect.
        setTheme(ColorUtils.getContrastColor(barColor) == Color.WHITE
                ? R.style.Theme_AppCompat_Light_DarkActionBar : R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        // Both themes chosen above have an action bar, so getSupportActionBar does not return null
        // here.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(barColor));
    }

    /** Shows the fragment as the screen's content, on first creation only. */
    protected void showFragment(Bundle savedInstanceState, Fragment fragment, Bundle arguments) {
        // On recreation the fragment manager restores the earlier fragment itself, so a second
        // replace would set up a fresh one in its place.
        if (savedInstanceState == null) {
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
