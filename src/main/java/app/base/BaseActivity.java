package app.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The one AppCompat base of the app's screens (main, web, browser, player and their helpers).
 */
public class BaseActivity extends AppCompatActivity {
    public static final int CLASS_CONSTANT_ZERO = 0;
}
