package com.soltevio.vikingapp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.soltevio.vikingapp.R;
import com.soltevio.vikingapp.WidgetTestCase;

import org.junit.Test;

import java.util.List;

public class MyVikingAppWidgetProviderTest extends WidgetTestCase {

    @Test
    public void placingWidgetWithoutSimShowsSelectSim() {
        int id = placeWidget();

        assertTrue(shown(id, R.id.listSelectSimView));
        assertFalse(shown(id, R.id.listUsageView));
        assertFalse(shown(id, R.id.listLoginView));
    }
}
