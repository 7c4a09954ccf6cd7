package com.ralrano.model.admin.create;

/**
 * Picks one light app for a course chapter: the light-app list alone, single choice. Extra
 * "current_chapter_count" as in SuperCreateAddMatrialPager, and the same result.
 */
public class SuperCreateAddHtmlPager extends SuperCreateAddMatrialPager {

    @Override
    public boolean canOnlySelectHtml() {
        return true;
    }
}
