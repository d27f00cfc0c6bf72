/*
 * Builds a Telegram promo card entirely in code and shows it as a dialog over the given activity.
 * A 300×240 dp rounded gradient frame holds a faded decorative circle and a centred column with an
 * icon circle, title, description and a white Subscribe button. A round close button sits in the
 * top-left corner. Sizes are dp values multiplied by the screen density. On TV devices the two
 * controls get focus listeners. Any exception while building or showing the dialog is swallowed,
 * so the caller never sees a failure.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action2.DialogDismissClickListener;
import app.browser.ui.RoundOutline;
import app.drawer.ActionClickListener;
import app.drawer.ScaleFocusListener;
import app.util.AppUtils;
import androidx.core.content.res.ResourcesCompat;

public abstract class TelegramPromoDialog {
/**
 * Start and end colours of the card's gradient; COLOR_DARK is also the Subscribe text colour.
 */
public static final int COLOR_LIGHT = Color.parseColor("#2AABEE");
public static final int COLOR_DARK = Color.parseColor("#229ED9");

public static void showTelegramPromo(Activity activity) {
    // Returns at once when the activity is closing, since showing a dialog over a finishing or
    // destroyed activity would fail.
    if (activity.isFinishing() || activity.isDestroyed()) {
        return;
    }
    try {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Fonts are optional: if loading fails, both stay null and the text views keep the default
        // typeface.
        Typeface tfBold = null;
        Typeface tfRegular = null;
        try {
            tfBold = ResourcesCompat.getFont(activity, com.obdefen.manager.R.font.tajawal_bold);
            tfRegular = ResourcesCompat.getFont(activity, com.obdefen.manager.R.font.tajawal_regular);
        } catch (Exception ignored) {}

        // Density converts dp to pixels; at density 2.0, 300 dp becomes 600 px and the 20 dp
        // radius becomes 40 px.
        final float d = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (24 * d);
        float radius = 20 * d;

        FrameLayout root = new FrameLayout(activity);
        root.setLayoutParams(new FrameLayout.LayoutParams((int) (300*d), (int) (240*d)));

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{ COLOR_LIGHT, COLOR_DARK });
        gd.setCornerRadius(radius);
        root.setBackground(gd);
        // Clipping to the rounded outline keeps the gradient corners and the overhanging circle
        // inside the card's shape.
        root.setOutlineProvider(new RoundOutline(radius, 2));
        root.setClipToOutline(true);
        root.setClipChildren(true);

        CircleView decor1 = new CircleView(activity);
        FrameLayout.LayoutParams decorLp = new FrameLayout.LayoutParams((int) (140*d), (int) (140*d), Gravity.BOTTOM | Gravity.START);
        // Negative margins push the 140 dp circle 30 dp past the bottom and start edges, so only
        // part of it shows after clipping.
        decorLp.bottomMargin = (int) (-30 * d);
        decorLp.leftMargin = (int) (-30 * d);
        decor1.setLayoutParams(decorLp);
        decor1.setAlpha(0.15f);
        root.addView(decor1);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        clp.topMargin = (int) (35 * d);
        // The bottom margin equals the corner radius so the button stays clear of the rounded
        // corners.
        clp.bottomMargin = (int) radius;
        clp.rightMargin = pad;
        clp.leftMargin = pad;
        content.setLayoutParams(clp);

        CircleView iconBg = new CircleView(activity);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams((int) (44*d), (int) (44*d));
        ilp.gravity = Gravity.CENTER_HORIZONTAL;
        iconBg.setLayoutParams(ilp);
        content.addView(iconBg);

        TextView title = new TextView(activity);
        title.setText(com.obdefen.manager.R.string.telegram_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        if (tfBold != null) title.setTypeface(tfBold);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = (int) (12*d);
        tlp.gravity = Gravity.CENTER_HORIZONTAL;
        title.setLayoutParams(tlp);
        content.addView(title);

        TextView desc = new TextView(activity);
        desc.setText(com.obdefen.manager.R.string.telegram_description);
        desc.setTextColor(Color.parseColor("#E0FFFFFF"));
        desc.setTextSize(13);
        desc.setGravity(Gravity.CENTER);
        if (tfRegular != null) desc.setTypeface(tfRegular);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.topMargin = (int) (6*d);
        dlp.gravity = Gravity.CENTER_HORIZONTAL;
        desc.setLayoutParams(dlp);
        content.addView(desc);

        TextView subscribe = new TextView(activity);
        subscribe.setText(com.obdefen.manager.R.string.telegram_subscribe);
        subscribe.setTextColor(COLOR_DARK);
        subscribe.setTextSize(15);
        subscribe.setGravity(Gravity.CENTER);
        if (tfBold != null) subscribe.setTypeface(tfBold);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.WHITE);
        btnBg.setCornerRadius(radius);
        subscribe.setBackground(btnBg);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams((int) (180*d), (int) (42*d));
        slp.topMargin = (int) (16*d);
        slp.gravity = Gravity.CENTER_HORIZONTAL;
        subscribe.setLayoutParams(slp);
        subscribe.setFocusable(true);
        subscribe.setClickable(true);
        // Only on TV devices is a ScaleFocusListener attached; the button is made focusable above
        // so a D-pad can reach it.
        if (AppUtils.isTelevision(activity)) {
            subscribe.setOnFocusChangeListener(new ScaleFocusListener(7));
        }
        subscribe.setOnClickListener(new ActionClickListener(9,activity,dialog));
        content.addView(subscribe);

        root.addView(content);

        FrameLayout closeBtn = new FrameLayout(activity);
        // Gravity.LEFT is absolute and the frame is set to left-to-right, so the close button
        // stays in the top-left corner in right-to-left languages too.
        FrameLayout.LayoutParams tapOuterLp = new FrameLayout.LayoutParams((int) (28*d), (int) (28*d), Gravity.TOP | Gravity.LEFT);
        tapOuterLp.topMargin = (int) (10*d);
        tapOuterLp.leftMargin = (int) (10*d);
        closeBtn.setLayoutParams(tapOuterLp);
        closeBtn.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(Color.parseColor("#40FFFFFF"));
        closeBtn.setBackground(closeBg);

        TextView closeX = new TextView(activity);
        closeX.setText("✕");
        closeX.setTextColor(Color.WHITE);
        closeX.setTextSize(14);
        closeX.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams xlp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        closeX.setLayoutParams(xlp);
        closeBtn.addView(closeX);
        closeBtn.setFocusable(true);
        closeBtn.setClickable(true);
        if (AppUtils.isTelevision(activity)) {
            closeBtn.setOnFocusChangeListener(new ScaleFocusListener(8));
        }
        closeBtn.setOnClickListener(new DialogDismissClickListener(dialog, 3));

        root.addView(closeBtn);

        dialog.setContentView(root);
        Window win = dialog.getWindow();
        if (win != null) {
            // A transparent window background lets the card's rounded corners show instead of the
            // default dialog frame.
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setLayout((int) (300 * d), (int) (240 * d));
        }
        // Cancelable, so Back also closes the card.
        dialog.setCancelable(true);
        // The activity is checked again right before show(), and the size is applied once more
        // after show() so it holds once the window is on screen.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
            if (win != null) win.setLayout((int) (300 * d), (int) (240 * d));
        }
    } catch (Exception ignored) {}
}
}
