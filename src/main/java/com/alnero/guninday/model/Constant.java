/*
 * Preference keys under which setData stores the D-day text and both image addresses.
 */
package com.alnero.guninday.model;

public interface Constant {
    String PREFERENCE_DDAY = "preference_dday";
    String PREFERENCE_LEFT_IMAGE = "preference_left_image";
    String PREFERENCE_RIGHT_IMAGE = "preference_right_image";
}
