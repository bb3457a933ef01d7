/*
 * Checks that GomsintalkWidget, once Robolectric creates an instance, shows the stored
 * army_end_date in both text views and opens MainActivity when the big text is clicked.
 */
package com.alnero.guninday;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class GomsintalkWidgetTest {

    @Test
    public void updateShowsStoredDateAndOpensMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the date is stored before createWidget runs the widget's
        // update.
        app.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("army_end_date", "123").commit();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates the given layout and calls the provider's onUpdate for the new id,
        // so the view returned below already carries the widget's RemoteViews.
        int id = widgets.createWidget(GomsintalkWidget.class, R.layout.gomsintalk_widget_big2);
        View view = widgets.getViewFor(id);

        assertEquals("123", ((TextView) view.findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals("123", ((TextView) view.findViewById(R.id.appwidget_text_big)).getText().toString());

        // The click fires the PendingIntent bound to appwidget_text_big, and the resulting
        // activity start is recorded on the application's shadow.
        view.findViewById(R.id.appwidget_text_big).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
