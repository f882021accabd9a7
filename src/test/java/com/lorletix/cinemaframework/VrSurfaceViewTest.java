/*
 * Tests that a VrSurfaceView hands out a surface on the static external texture only while it is
 * attached. It fires surface callbacks in the order they were added, including callbacks added
 * late, and reports the fixed video size to Unity on attach and zeros on detach.
 */
package com.lorletix.cinemaframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VrSurfaceViewTest {
    private final List<String> events = new ArrayList<String>();

    /**
     * The callback notes creation and destruction under the given name and ignores size changes.
     */
    private SurfaceHolder.Callback callback(final String name) {
        return new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                events.add(name + " created");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                events.add(name + " destroyed");
            }
        };
    }

    @Test
    public void anAttachedViewHandsOutASurfaceOnTheExternalTexture() {
        MainActivity activity = Host.start();
        // The texture is set statically before the view exists and is used once the view attaches.
        VrSurfaceView.setExternalTexture(new SurfaceTexture(0));
        VrSurfaceView video = new VrSurfaceView(activity);
        SurfaceHolder holder = video.getHolder();
        holder.addCallback(callback("early"));
        // This fixed size is what Unity receives on attach, as nativeSetVideoSize(640,360,0,0).
        holder.setFixedSize(640, 360);
        Host.clearMessages();

        activity.getBaseActivityWrapper().setContentView(video);
        assertNotNull(holder.getSurface());
        // A callback added after the surface exists still receives surfaceCreated.
        holder.addCallback(callback("late"));
        assertEquals(Arrays.asList("early created", "late created"), events);

        activity.getBaseActivityWrapper().setContentView(new View(activity));
        // After detach the holder has no surface, destruction runs in the order the callbacks were
        // added, and Unity receives an all-zero size.
        assertNull(holder.getSurface());
        assertEquals(Arrays.asList("early created", "late created", "early destroyed", "late destroyed"), events);
        assertEquals(Arrays.asList("CinemaFramework.nativeSetVideoSize(640,360,0,0)", "CinemaFramework.nativeSetVideoSize(0,0,0,0)"),
                Host.messages());
    }
}
