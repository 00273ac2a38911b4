package com.taldalio.english.reading;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test public void startShowsShelfWithFiveTabs() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = texts(a.getWindow().getDecorView(), new ArrayList<>());
        for (String tab : new String[]{"书架", "生词", "复习", "统计", "我"}) assertTrue(shown + " lacks " + tab, shown.contains(tab));
    }
}
