package com.ralrano.modules;

/**
 * One row of an exam or survey being created; the rows show its text.
 */
public class SuperCreateEntity {

    private String content;

    public String getContent() {
        return content;
    }
}
