package com.ralrano.views.wheelview;

/** The items a WheelView turns through. */
public interface WheelAdapter {

    int getItemsCount();

    String getItem(int index);
}
