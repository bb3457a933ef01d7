/*
 * Checks that Gson fills UserInfoModel from the server's keys, read back through its getters, and
 * that a negative widget_type reads as 0.
 */
package com.alnero.guninday.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class UserInfoModelTest {

    @Test
    public void readsAnnotatedKeysAndNegativeTypeAsZero() {
        Gson gson = new Gson();
        UserInfoModel model = gson.fromJson("{\"army_end_date\":\"120\",\"left_image\":\"l.png\","
                + "\"right_image\":\"r.png\",\"widget_type\":3}", UserInfoModel.class);
        assertEquals("120", model.getDday());
        assertEquals("l.png", model.getLeftImage());
        assertEquals("r.png", model.getRightImage());
        assertEquals(3, model.getWidgetType());

        // -1 gives 0, the type that PollingTest expects to post no notification.
        assertEquals(0, gson.fromJson("{\"widget_type\":-1}", UserInfoModel.class).getWidgetType());
    }
}
