/*
 * Draws a custom bottom navigation bar: a filled background with a slanted accent band, a row of
 * icon buttons placed by hand, and a rounded indicator pill behind the selected entry.
 * addActionItem builds each floating button and appends it to navTabs. On the first layout the
 * buttons fade and slide in and the pending selection is applied. Selecting an entry recolors
 * every labeled button and shows the new label, either through a ValueAnimator or at once.
 * layoutItems then recomputes positions, and updateIndicator copies the selected button's bounds
 * into indicatorLeft and indicatorRight for drawing. addNavItem builds a separate set of tabs
 * inside navContainer, which starts hidden.
 */
package com.obdefen.manager.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obdefen.manager.R;

import androidx.core.content.ContextCompat;

import app.drawer.ActionClickListener;
import app.drawer.MenuClickListener;
import app.drawer.NavItem;
import app.drawer.NavItemAnimationEndListener;
import app.drawer.NavItemTouchListener;
import app.drawer.OnActionItemClickListener;
import app.action2.LocaleChangeCallback;
import app.drawer.PillNavRunnable;
import app.drawer.PillTabAnimator;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

public class PillBottomNavigation extends FrameLayout {
    public static final int INITIAL_INDEX = 0;

    /**
     * Holds the equal-weight tabs made by addNavItem and is GONE from construction, while action
     * items are added directly to this frame.
     */
    public final LinearLayout navContainer;
    public final Paint indicatorPaint;
    public final Paint backgroundPaint;
    public final Paint activePaint;
    public final RectF indicatorRect;
    public final Paint accentPaint;
    public final int activeColor;
    public final int selectedTextColor;
    public final int unselectedTextColor;
    public final int selectedIconColor;
    public final int unselectedIconColor;
    public final int accentColor;
    public final int indicatorColor;
    public final int exitIconTint;

    public LocaleChangeCallback navItemClickListener;
    public OnActionItemClickListener actionItemClickListener;

    /**
     * Items from addActionItem, in insertion order; the list index is the position used by
     * selectItem and selectedIndex.
     */
    public final ArrayList<NavItem> navTabs;
    /**
     * Items from addNavItem; setItemVisibility searches only this list.
     */
    public final ArrayList<NavItem> allNavItems;

    /**
     * Position in navTabs of the shown selection, or -1 for none; the first layout resets it to
     * -1.
     */
    public int  selectedIndex;
    /**
     * Last position accepted by selectItem, applied on the first layout if the request came before
     * it.
     */
    public int  pendingSelection;
    /**
     * Set true on the first onLayout and never cleared; until then drawing falls back to the
     * default and selections are only recorded.
     */
    public boolean laidOut;

    public final float density;
    public final int   iconSize;
    public final float cornerRadius;
    /**
     * Horizontal edges of the indicator pill in this view's coordinates; the pill is drawn only
     * when the right edge exceeds the left.
     */
    public        float indicatorLeft;
    public        float indicatorRight;
    public final int   horizontalPadding;
    /**
     * Must be true, with indicatorSuppressed false, for the pill to be drawn; the first layout
     * sets it false.
     */
    public boolean animateIndicator;
    /**
     * Kept so a running selection animation can be cancelled before a new one starts.
     */
    public ValueAnimator indicatorAnimator;
    public boolean indicatorSuppressed;

    public PillBottomNavigation(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        navTabs          = new ArrayList<>();
        allNavItems      = new ArrayList<>();
        selectedIndex    = -1;
        pendingSelection = INITIAL_INDEX;
        laidOut          = false;
        indicatorLeft    = 0f;
        indicatorRight   = 0f;
        animateIndicator = true;

        // A ViewGroup skips onDraw unless this is cleared, and disabling clipping keeps children
        // visible while translated outside their bounds.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
        // Forces left-to-right layout, so the rtl branch of layoutItems runs only if the direction
        // is changed later.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);

        density           = context.getResources().getDisplayMetrics().density;
        // At density 2, icons are 44 px and the pill extends 28 px past each side of an item's
        // content.
        iconSize          = (int) (22 * density);
        horizontalPadding = (int) (14 * density);

        int  uiMode      = context.getResources().getConfiguration().uiMode;
        // Night mode is read once from the current configuration, so the colors below are fixed
        // for the life of the view.
        boolean darkMode = (uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;

        activeColor          = ContextCompat.getColor(context,
                    darkMode ? R.color.green : R.color.green);
        accentColor          = ContextCompat.getColor(context,
                    darkMode ? R.color.colorPrimary : R.color.colorWhite);

        selectedTextColor    = activeColor;
        // Alpha 0x99 dims unselected text and icons to about 60% of white or black.
        unselectedTextColor  = darkMode ? 0x99FFFFFF : 0x99000000;
        selectedIconColor    = activeColor;
        unselectedIconColor  = darkMode ? 0x99FFFFFF : 0x99000000;
        exitIconTint         = 0xFFAA3333;


        indicatorColor       = darkMode ? 0xFF2E2E2E : 0xFFF5F5F5;
        cornerRadius         = 12 * density;

        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(activeColor);
        activePaint.setStyle(Paint.Style.FILL);
        indicatorRect = new RectF();

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(indicatorColor);
        indicatorPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The whole background is filled with activeColor, and accentPaint then covers all of it
        // except a thin strip along the top.
        backgroundPaint.setColor( activeColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentPaint.setColor(accentColor);
        accentPaint.setStyle(Paint.Style.FILL);

        setBackgroundColor(Color.TRANSPARENT);

        navContainer = new LinearLayout(context);
        navContainer.setOrientation(LinearLayout.HORIZONTAL);
        navContainer.setGravity(Gravity.CENTER_VERTICAL);
        navContainer.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        navContainer.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        navContainer.setVisibility(View.GONE);
        addView(navContainer);
    }

    /**
     * Builds an icon-over-label tab with weight 1, so these tabs split navContainer's width
     * equally, and stores the views on the item for later recoloring. item.index is used as the
     * icon's drawable resource. Clicks go to an ActionClickListener created with code 0 and the
     * item.
     */
    public final void addNavItem(NavItem item) {
        allNavItems.add(item);
        Context context = getContext();

        LinearLayout tab = new LinearLayout(context);
        tab.setOrientation(LinearLayout.VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        int pad = (int)(8 * density);
        tab.setPadding(pad, pad, pad, pad);
        tab.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_unbounded_nav));
        tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        ImageView icon = new ImageView(context);
        icon.setImageResource(item.index);
        icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        icon.setColorFilter(unselectedIconColor);
        item.icon = icon;

        TextView label = new TextView(context);
        label.setText(item.title);
        label.setTextSize(9f);
        label.setTextColor(unselectedTextColor);
        // A font lookup failure leaves the default typeface instead of aborting tab creation.
        try { label.setTypeface(ResourcesCompat.getFont(context, R.font.tajawal_regular)); }
        catch (Exception ignored) {}
        label.setSingleLine(true);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = (int)(2 * density);
        label.setLayoutParams(labelLp);
        item.label = label;

        tab.addView(icon);
        tab.addView(label);
        item.container = tab;

        navContainer.addView(tab);
        tab.setOnClickListener(new ActionClickListener(0, this, item));
    }

    /**
     * Builds one floating button: a padded frame holding an icon, plus a label and badge for
     * labeled items, added directly to this view and positioned later by layoutItems. tabIndex is
     * the item's position in navTabs and is passed to the click listener. The frame starts fully
     * transparent and is faded in by the entrance animation on the first layout.
     */
    public final void addActionItem(NavItem item) {
        navTabs.add(item);
        int tabIndex = navTabs.size() - 1;
        Context context = getContext();

        android.widget.FrameLayout container = new android.widget.FrameLayout(context);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        container.setPadding((int)(12 * density), 0, (int)(12 * density), 0);

        LayoutParams clp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        clp.gravity = Gravity.CENTER_VERTICAL;
        container.setLayoutParams(clp);

        android.widget.LinearLayout mainContent = new android.widget.LinearLayout(context);
        mainContent.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        mainContent.setGravity(Gravity.CENTER);
        mainContent.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        mainContent.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        boolean isAddItem = item.index == R.drawable.ic_svg_add5;
        // The add icon is drawn 1.35 times larger; at density 2 that is (int)(44 * 1.35) = 59 px
        // instead of 44.
        int currentIconSize = isAddItem ? (int) (iconSize * 1.35f) : iconSize;

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(item.index);
        iconView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(currentIconSize, currentIconSize));
        item.icon = iconView;
        mainContent.addView(iconView);

        // Only labeled items can be selected; their label starts hidden with progress 0 and is
        // revealed by selectItem.
        if (item.showLabel) {
            TextView labelView = new TextView(context);
            labelView.setText(item.title);
            labelView.setTextSize(11f);
            try {
                labelView.setTypeface(
                        ResourcesCompat.getFont(context, R.font.tajawal_regular));
            } catch (Exception ignored) {}
            labelView.setSingleLine(true);
            labelView.setGravity(Gravity.CENTER_VERTICAL);
            android.widget.LinearLayout.LayoutParams labLp =
                    new android.widget.LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labLp.setMarginStart((int)(5 * density));
            labelView.setLayoutParams(labLp);
            labelView.setVisibility(View.GONE);
            item.label = labelView;
            item.progress = 0f;
            mainContent.addView(labelView);
        }

        container.addView(mainContent);

        // Top-start gravity and margins place the badge over the icon's corner, and it is shown
        // only for a positive count held in item.state.
        if (item.showLabel) {
            TextView badge = new TextView(context);
            badge.setTextSize(9f);
            badge.setTextColor(unselectedIconColor);
            badge.setTypeface(null, android.graphics.Typeface.BOLD);
            badge.setGravity(Gravity.CENTER);
            badge.setIncludeFontPadding(false);
            LayoutParams bLp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            bLp.gravity = Gravity.TOP | Gravity.START;
            bLp.leftMargin = (int)(2 * density);
            bLp.topMargin  = (int)(20 * density);
            badge.setLayoutParams(bLp);
            badge.setLayoutDirection(LAYOUT_DIRECTION_LTR);
            badge.setVisibility(item.state > 0 ? View.VISIBLE : View.GONE);
            badge.setText(String.valueOf(item.state));
            item.badge = badge;
            container.addView(badge);
        }

        item.container = container;
        container.setAlpha(0f);
        addView(container);

        // The exit action gets the fixed exitIconTint instead of the selected and unselected
        // colors.
        boolean isExitAction = (item.index == R.drawable.menu_exit);

        // Items without a label get a touch listener in addition to the click listener.
        if (!item.showLabel) {
            container.setOnTouchListener(new NavItemTouchListener(this, item, isExitAction));
        }

        container.setOnClickListener(new MenuClickListener(this, item, tabIndex, 1));

        if (isExitAction) {
            if (item.icon != null) {
                item.icon.setColorFilter(exitIconTint);
            }
        } else {
            updateItemColors(item, false);
        }
    }

    /**
     * Returns the pill's left and right edges for an item. Content starts contentPad inside the
     * frame's x and spans the base icon size plus the label width scaled by progress;
     * horizontalPadding widens both sides. At density 2 with the frame at x = 100 and no label,
     * content runs from 124 to 168 and the result is {96, 196}. A null item or frame yields {0,
     * 0}, which onDraw treats as no pill.
     */
    public final float[] getItemBounds(NavItem ni) {
        if (ni == null || ni.container == null) return new float[]{0f, 0f};
        int contentPad = (int)(12 * density);
        float left = ni.container.getX() + contentPad;
        float w = iconSize;
        // Scaling by progress lets the pill widen step by step while the label animates in; the
        // label is measured unconstrained to get its natural width.
        if (ni.label != null && ni.progress > 0f) {
            ni.label.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            w += (5 * density + ni.label.getMeasuredWidth()) * ni.progress;
        }
        float r = left + w;
        return new float[]{left - horizontalPadding, r + horizontalPadding};
    }

    /**
     * Positions every action frame horizontally with setX and shares the leftover width as equal
     * gaps before, between and after the frames. Each width is padding plus icon plus any visible
     * label width times progress. Nothing happens while there are no items or before the view has
     * a width.
     */
    public final void layoutItems() {
        int w = getWidth();
        if (navTabs.isEmpty() || w <= 0) return;

        int count = navTabs.size();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int contentPad = (int)(12 * density);

        // The first pass totals the widths that differ per item: label shares and the extra size
        // of enlarged icons.
        float totalLabelW = 0;
        float extraIconW = 0;
        for (NavItem ni : navTabs) {
            extraIconW += iconWidthOf(ni) - iconSize;
            if (ni.showLabel && ni.label != null && ni.progress > 0) {
                ni.label.measure(
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                totalLabelW += (5 * density + ni.label.getMeasuredWidth()) * ni.progress;
            }
        }

        float iconW = iconSize;
        float itemW = contentPad * 2 + iconW;
        // Free space is shared evenly between and around the items
        float gap = (w - (itemW * count + totalLabelW + extraIconW)) / (count + 1);
        // Example at density 2, width 1080, four items without labels or enlarged icons: item
        // width 24 * 2 + 44 = 92, gap = (1080 - 368) / 5 = 142.4. A negative gap is replaced by 4
        // dp, so the row keeps small spacing and extends past the width.
        if (gap < 0) gap = 4 * density;

        // Right-to-left places the first item at the right edge and walks leftward, setting each
        // frame's x to the running right edge minus its own width.
        if (rtl) {
            float x = w - gap;
            for (NavItem ni : navTabs) {
                if (ni.container == null) continue;
                float iw = contentPad * 2 + iconWidthOf(ni);
                if (ni.showLabel && ni.label != null && ni.progress > 0) {
                    ni.label.measure(
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    iw += (5 * density + ni.label.getMeasuredWidth()) * ni.progress;
                }
                ni.container.setX(x - iw);
                x -= iw + gap;
            }
        } else {
            // Left-to-right starts one gap in and advances by each frame's width plus the gap.
            float x = gap;
            for (NavItem ni : navTabs) {
                if (ni.container == null) continue;
                ni.container.setX(x);
                float iw = contentPad * 2 + iconWidthOf(ni);
                if (ni.showLabel && ni.label != null && ni.progress > 0) {
                    ni.label.measure(
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    iw += (5 * density + ni.label.getMeasuredWidth()) * ni.progress;
                }
                x += iw + gap;
            }
        }
    }

    /**
     * Uses the same 1.35 enlargement as addActionItem, so layout widths match the icon actually
     * built.
     */
    private int iconWidthOf(NavItem ni) {
        return ni.index == R.drawable.ic_svg_add5 ? (int) (iconSize * 1.35f) : iconSize;
    }

    /**
     * On the first layout only, hides every frame and lifts it 20 dp, applies the pending
     * selection without animation, then fades and slides each frame back over 200 ms after a 50 ms
     * delay. Later layouts with changed bounds only recompute positions and the indicator.
     */
    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            laidOut = true;
            // Resetting to -1 keeps selectItem from skipping the pending position as already
            // selected, and leaves no old item, so no transition runs.
            selectedIndex    = -1;
            // The pill is not drawn while this stays false.
            animateIndicator = false;

            float entranceDistance = 20 * density;
            for (NavItem ni : navTabs) {
                if (ni.container != null) {
                    ni.container.setAlpha(0f);
                    ni.container.setTranslationY(-entranceDistance);
                }
            }

            selectItem(pendingSelection, false);

            for (NavItem ni : navTabs) {
                if (ni.container != null) {
                    ni.container.animate()
                            .alpha(1.0f)
                            .translationY(0f)
                            .setDuration(200L)
                            .setStartDelay(50L)
                            .withEndAction(new PillNavRunnable(this, 0))
                            .start();
                }
            }

        } else if (changed) {
            updateIndicator();
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Nothing is posted before the first layout, because onLayout handles the initial
        // placement.
        if (laidOut) post(new PillNavRunnable(this, 1));
    }

    /**
     * Paints the bar behind the children in three steps: a full rectangle in activeColor, then an
     * accent polygon whose top edge slopes from 4 dp at the left to 1 dp at the right, then the
     * selection pill. Before the first layout only the default drawing runs.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        if (!laidOut) {
            super.onDraw(canvas);
            return;
        }
        int w = getWidth();
        int h = getHeight();

        float notchTopY = 4 * density;

        canvas.drawRect(0, 0, w, h, backgroundPaint);

        Path notch = new Path();
        notch.moveTo(0, notchTopY);
        notch.lineTo(w, 1 * density);
        notch.lineTo(w, h);
        notch.lineTo(0, h);
        notch.close();
        canvas.drawPath(notch, accentPaint);

        // Rounded pill behind the selected item
        if (!indicatorSuppressed && animateIndicator
                && indicatorRight > indicatorLeft) {
            // The pill sits 12 dp below the notch top and 14 dp above the bottom; at density 2 and
            // a height of 160 px it spans y 32 to 132.
            float ph = 12 * density;
            float pv = 14 * density;
            indicatorRect.set(
                    indicatorLeft,
                    notchTopY    + ph,
                    indicatorRight,
                    h - pv
            );
            canvas.drawRoundRect(indicatorRect, cornerRadius, cornerRadius, indicatorPaint);
        }

        super.onDraw(canvas);
    }

    /**
     * Draws the same background, accent and pill before the children, so the children are painted
     * on top of them.
     */
    @Override
    public final void dispatchDraw(Canvas canvas) {
        if (!laidOut) {
            super.dispatchDraw(canvas);
            return;
        }
        int w = getWidth();
        int h = getHeight();
        float notchTopY = 4 * density;

        canvas.drawRect(0, 0, w, h, backgroundPaint);

        Path notch = new Path();
        notch.moveTo(0, notchTopY);
        notch.lineTo(w, 1 * density);
        notch.lineTo(w, h);
        notch.lineTo(0, h);
        notch.close();
        canvas.drawPath(notch, accentPaint);

        if (!indicatorSuppressed && animateIndicator
                && indicatorRight > indicatorLeft) {
            float ph = 12 * density;
            float pv = 14 * density;
            indicatorRect.set(
                    indicatorLeft,
                    notchTopY    + ph,
                    indicatorRight,
                    h - pv
            );
            canvas.drawRoundRect(indicatorRect, cornerRadius, cornerRadius, indicatorPaint);
        }

        super.dispatchDraw(canvas);
    }


    public void setOnNavItemClickListener(LocaleChangeCallback listener) {
        this.navItemClickListener = listener;
    }

    /**
     * Changes the highlighted action item. Out-of-range positions and items without a label are
     * ignored. Any other position is stored in pendingSelection even before the first layout, so
     * it is applied then. Reselecting the current item does nothing.
     */
    public final void selectItem(int position, boolean animate) {
        if (position < 0 || position >= navTabs.size()) return;
        NavItem ni = navTabs.get(position);
        if (!ni.showLabel) return;

        pendingSelection = position;
        if (!laidOut || position == selectedIndex) return;

        NavItem oldItem = (selectedIndex >= 0 && selectedIndex < navTabs.size())
                ? navTabs.get(selectedIndex) : null;
        selectedIndex = position;

        // Every labeled item is recolored, so exactly one ends up in the selected colors.
        for (int i = 0; i < navTabs.size(); i++) {
            NavItem p = navTabs.get(i);
            if (p.showLabel) updateItemColors(p, i == selectedIndex);
        }

        // An animated change needs a previous item to animate from; otherwise the old label is
        // hidden and the new one shown at once.
        if (animate && oldItem != null) {
            if (indicatorAnimator != null) indicatorAnimator.cancel();

            if (ni.label != null) ni.label.setVisibility(View.VISIBLE);
            // The current pill edges are captured as the start point, so an interrupted transition
            // continues from wherever the pill is now.
            float fl = indicatorLeft;
            float fr = indicatorRight;

            indicatorAnimator = ValueAnimator.ofFloat(0f, 1f);
            indicatorAnimator.setDuration(280);
            indicatorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            indicatorAnimator.addUpdateListener(
                    new PillTabAnimator(this, oldItem, ni, fl, fr));

            indicatorAnimator.addListener(
                    new NavItemAnimationEndListener(this, oldItem, ni));

            indicatorAnimator.start();
        } else {
            if (oldItem != null && oldItem.label != null) {
                oldItem.label.setVisibility(View.GONE);
                oldItem.progress = 0f;
            }
            if (ni.label != null) {
                ni.label.setVisibility(View.VISIBLE);
                ni.progress = 1f;
            }
            // Showing or hiding a label changes widths, so layout is requested and a
            // PillNavRunnable with code 1 is posted to run after the current pass.
            requestLayout();
            post(new PillNavRunnable(this, 1));
        }
    }


    public int getSelectedNavIndex() {
        return selectedIndex;
    }

    /**
     * Items are laid out first so getItemBounds reads current frame positions. With no valid
     * selection the previous pill edges are kept and only a redraw is requested.
     */
    public final void updateIndicator() {
        layoutItems();
        if (selectedIndex >= 0 && selectedIndex < navTabs.size()) {
            float[] b = getItemBounds(navTabs.get(selectedIndex));
            indicatorLeft  = b[0];
            indicatorRight = b[1];
        }
        invalidate();
    }

    /**
     * Matches by resId among addNavItem items only and changes just the first match; unknown ids
     * are ignored.
     */
    public final void setItemVisibility(int resId, boolean visible) {
        for (NavItem ni : allNavItems) {
            if (ni.resId == resId && ni.container != null) {
                ni.container.setVisibility(visible ? VISIBLE : GONE);
                break;
            }
        }
    }
    /**
     * Applies selected or unselected tints to whichever of the item's icon, label and badge exist;
     * the label is recolored only for labeled items.
     */
    public final void updateItemColors(NavItem item, boolean selected) {
        if (item.icon != null)
            item.icon.setColorFilter(selected ? selectedIconColor : unselectedIconColor);
        if (item.label != null && item.showLabel)
            item.label.setTextColor(selected ? selectedTextColor : unselectedTextColor);
        if (item.badge != null)
            item.badge.setTextColor(selected ? selectedIconColor : unselectedIconColor);
    }

    /**
     * Updates the first action item whose resId matches. The count is stored in state even when
     * the item has no badge, and the badge is hidden for zero or negative counts.
     */
    public final void setBadgeCount(int resId, int count) {
        for (int i = 0; i < navTabs.size(); i++) {
            NavItem ni = navTabs.get(i);
            if (ni.resId == resId) {
                if (i >= 0 && i < navTabs.size()) {
                    ni = navTabs.get(i);
                    ni.state = count;
                    if (ni.badge != null) {
                        ni.badge.setText(String.valueOf(count));
                        ni.badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    }
                }
                break;
            }
        }
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.actionItemClickListener = listener;
    }
}
