/*
 * Holds the user profile that NotificationModule.refresh parses from stored JSON with Gson. The
 * annotated JSON keys map onto these fields, and the getters feed the choice of layout and the
 * notification's text and images.
 */
package com.alnero.guninday.model;

import com.google.gson.annotations.SerializedName;

public class UserInfoModel {

    @SerializedName("army_end_date")
    private String dday;
    @SerializedName("left_image")
    private String leftImage;
    @SerializedName("right_image")
    private String rightImage;
    @SerializedName("widget_type")
    private int widgetType;

    public String getLeftImage() {
        return leftImage;
    }

    public void setLeftImage(String leftImage) {
        this.leftImage = leftImage;
    }

    public String getRightImage() {
        return rightImage;
    }

    public void setRightImage(String rightImage) {
        this.rightImage = rightImage;
    }

    public String getDday() {
        return dday;
    }

    public void setDday(String dday) {
        this.dday = dday;
    }

    /**
     * A negative widget type reads as 0, and a missing widget_type key also leaves the int at 0;
     * refresh treats 0 like any unlisted value and cancels the notification, so -1 gives 0 and no
     * notification.
     */
    public int getWidgetType() {
        if(widgetType > -1) {
            return widgetType;
        }

        return 0;
    }

    public void setWidgetType(int widgetType) {
        this.widgetType = widgetType;
    }
}
