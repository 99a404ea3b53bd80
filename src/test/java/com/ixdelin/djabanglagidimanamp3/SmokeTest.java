package com.ixdelin.djabanglagidimanamp3;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens530() throws Exception {
        Host host = new Host();
        final Audio599530 a = Robolectric.buildActivity(Audio599530.class).setup().get();
        host.runStartedServices();
        RecyclerView rv = a.findViewById(R.id.recycler);
        rv.measure(0,0); rv.layout(0,0,1000,2000);
        System.out.println("TITLE " + a.getTitle() + " rows " + rv.getAdapter().getItemCount() + " child " + rv.getChildCount());
        assertEquals(3, rv.getAdapter().getItemCount());
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runStartedServices();
        Host.advance(200);
        System.out.println("STATE " + host.audioService.getPlaybackState() + " " + ((TextView) a.findViewById(R.id.track_title)).getText());
    }
    @Test
    public void opens395() throws Exception {
        Host host = new Host();
        final Audio599395 a = Robolectric.buildActivity(Audio599395.class).setup().get();
        host.runStartedServices();
        System.out.println("TITLE " + a.getTitle());
    }
}
