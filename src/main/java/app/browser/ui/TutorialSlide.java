/*
 * Mutable holder for one slide's title, summary, link and image.
 */
package app.browser.ui;

import android.graphics.Bitmap;

public final class TutorialSlide {
    public String link;
    public Bitmap image;
    public String summary;
    public String title;
}
