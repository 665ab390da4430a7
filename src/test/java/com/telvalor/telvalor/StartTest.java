package com.telvalor.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class StartTest extends AppRun {

    @Test
    public void firstStartShowsTopPagesAndTheDrawerMenu() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Most discussed pages", toolbar.getTitle());
        RecyclerView drawer = activity.findViewById(R.id.RecyclerView);
        assertEquals(7, drawer.getAdapter().getItemCount());
        assertTrue(rows(activity).toString(), rows(activity).get(0).contains("No pages"));
    }
}
