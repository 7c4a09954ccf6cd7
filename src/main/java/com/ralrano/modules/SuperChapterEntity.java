package com.ralrano.modules;

/**
 * One chapter of a course being created: its title, its kind (0 video, 1 pdf, 2 plan task, 3 light
 * app) and the address of its material.
 */
public class SuperChapterEntity {

    private String chapterTitle;
    private int chapterType;
    private String chapterUrl;

    public SuperChapterEntity() {
    }

    public SuperChapterEntity(String chapterTitle, int chapterType, String chapterUrl) {
        this.chapterTitle = chapterTitle;
        this.chapterType = chapterType;
        this.chapterUrl = chapterUrl;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public int getChapterType() {
        return chapterType;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }
}
