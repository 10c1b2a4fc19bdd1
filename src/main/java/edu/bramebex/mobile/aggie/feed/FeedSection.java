/*
 * Describes one row of a sectioned list: a name, a position, and an icon for top-level sections.
 * The constructor taking an icon makes a top-level section with view type 0, and the one without
 * makes an icon-less subsection with view type 1.
 */
package edu.bramebex.mobile.aggie.feed;

import android.graphics.drawable.Drawable;

public class FeedSection {

    private boolean isSubsection;

    private String sectionName;

    private Drawable sectionIcon;

    private int position;


    public FeedSection(String sectionName, Drawable icon, int position) {

        this.position = position;
        isSubsection = false;
        this.sectionName = sectionName;
        this.sectionIcon = icon;
    }

    public FeedSection(String sectionName, int position) {

        sectionIcon = null;
        this.position = position;
        isSubsection = true;
        this.sectionName = sectionName;
    }

    public int getViewType() {

        if (isSubsection) {

            return 1;

        } else {

            return 0;
        }
    }

    public int getPosition() {

        return position;
    }

    public Drawable getSectionIcon() {

        return sectionIcon;
    }

    public String getSectionName() {

        return sectionName;
    }

    public boolean isSubsection() {

        return isSubsection;
    }
}
