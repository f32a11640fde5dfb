/*
 * Checks under Robolectric that CPBindings returns the text last stored, through both the
 * setText/getText pair and the Immediately pair.
 */
package com.github.brasaza.unitycopypaste;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPBindingsTest {

    @Test
    public void setTextThenGetTextReturnsIt() {
        // currentActivity is set before any CPBindings call, as the engine sets it before it calls
        // the plug-in.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        CPBindings.setText("copied from the game");
        assertEquals("copied from the game", CPBindings.getText());
        CPBindings.setTextImmediately("second");
        assertEquals("second", CPBindings.getTextImmediately());
    }
}
