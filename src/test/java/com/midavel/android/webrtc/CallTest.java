/*
 * Drives the call screen by sending MobileWebRTC plugin actions into the page's bridge, then reads
 * both the dialog's shown texts and the scripts the app sends back into the page. Setup launches
 * the app against a fresh portal and registers the event listeners first, mapping each event to
 * the number the app later passes to window.webrtc.CallBackExecute. Successive showUi calls update
 * one dialog, and the tests keep checking that same instance. Views are found by their visible
 * label, so the assertions follow the texts the user sees.
 */
package com.midavel.android.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import portal.Portal;
import ru.lorvario.app.AppRunner;

/**
 * The call screen (J21) as a page drives it through the MobileWebRTC service. The media part
 * (getUserMedia and everything after it) needs libjingle's native library and a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Event listener ids; in the expected scripts, Answer sends 1, Call back sends 2, Close sends
     * 3 (decline) and failures go to 5 (error).
     */
    private static final String LISTENERS = "{onAnswer: 1, onCallback: 2, onDecline: 3, onDisconnect: 4, onError: 5,"
            + " onIceCandidateDiscovered: 6, onIceGatheringStateChanged: 7, onLocalSessionDescriptionCreated: 8,"
            + " onPeerConnectionCreated: 9, onSignalingStateChanged: 10, onUserMediaSuccess: 11}";
    private Portal portal;
    private WebView page;

    @Before public void startAppOnThePortal() throws Exception {
        portal = Portal.start();
        page = AppRunner.web(AppRunner.launchMain().getNavigator().getCurrentPage());
        // Registered before every test, so choices made on the screen map to the ids in LISTENERS.
        call("setEventListeners", LISTENERS);
    }

    @After public void stopPortal() {
        portal.stop();
    }

    private void call(String action, String... jsonArgs) throws Exception {
        Object[] args = new Object[jsonArgs.length];
        for (int i = 0; i < args.length; i++) {
            // Each argument is parsed as a JSONObject, which accepts the unquoted keys and single
            // quotes that the test strings use.
            args[i] = new JSONObject(jsonArgs[i]);
        }
        // The action name doubles as the callback id, which is why the answers read
        // cordova.callbackFromNative("showUi",...).
        AppRunner.exec(page, "MobileWebRTC", action, action, args);
    }

    /** The shown view with that text on the call screen; fails when there is none. */
    private static View shown(Dialog screen, String text) {
        View view = AppRunner.shownText(screen.getWindow().getDecorView(), text);
        // The text serves as the assertion message, so a failure names the missing label.
        assertTrue(text, view != null);
        return view;
    }

    private static boolean hidden(Dialog screen, String text) {
        return AppRunner.shownText(screen.getWindow().getDecorView(), text) == null;
    }

    @Test public void theCallScreenShowsEachStateAndSendsTheUsersChoicesToThePage() throws Exception {
        // Scripts sent before this point, such as the answer to setEventListeners, are skipped by
        // index.
        int before = AppRunner.scripts(page).size();
        call("showUi", "{state: 'incoming_call', video: 'yes', caller: {name: 'Anna Petrova', avatar: '" + portal.url()
                + "/mobile/images/petrova.png'}, recipient: {name: 'Ivan Ivanov'}, data: {callId: 42}}");
        // The latest showing dialog is the call screen, and the same instance is checked through
        // every later state.
        Dialog screen = AppRunner.shownDialog();
        shown(screen, "Anna Petrova");
        shown(screen, "Incoming video call");
        shown(screen, "Decline");
        shown(screen, "Answer").performClick();
        AppRunner.run(200);
        // each call of the page is answered
        String ok = "cordova.callbackFromNative(\"showUi\",true,0,null);";
        // Answer maps to listener 1 and sends back the call's data object as showUi passed it.
        assertEquals(List.of(ok, "window.webrtc.CallBackExecute(1,{\"callId\":42});"), AppRunner.scripts(page, before));

        call("showUi", "{state: 'outgoing_call', video: false, caller: {name: 'Anna Petrova'}, recipient: {name: 'Ivan Ivanov'}}");
        shown(screen, "Ivan Ivanov");
        shown(screen, "Calling…");
        shown(screen, "Mute");
        // An outgoing audio call hides the answer button and the camera toggle.
        assertTrue(hidden(screen, "Answer") && hidden(screen, "Camera off"));

        call("showUi", "{state: 'conversation', video: true, recipient: {name: 'Ivan Ivanov'}}");
        shown(screen, "Connecting…");
        // Both toggles change their own labels: Camera off becomes Camera on, and Mute becomes
        // Unmute.
        shown(screen, "Camera off").performClick();
        shown(screen, "Mute").performClick();
        shown(screen, "Camera on");
        shown(screen, "Unmute");

        call("showUi", "{state: 'fail_call', message: 'Busy', recipient: {name: 'Ivan Ivanov'}, data: {callId: 42}}");
        shown(screen, "Busy");
        shown(screen, "Call back").performClick();
        AppRunner.run(200);
        shown(screen, "Close").performClick();
        AppRunner.run(200);
        assertFalse(screen.isShowing());
        // Skipping two more scripts (the first showUi's answer and the Answer callback) leaves
        // three showUi answers, then Call back (2, no data), then Close sending decline (3) with
        // the call's data.
        assertEquals(List.of(ok, ok, ok, "window.webrtc.CallBackExecute(2);", "window.webrtc.CallBackExecute(3,{\"callId\":42});"),
                AppRunner.scripts(page, before + 2));

        // a new call in the same page starts with the microphone and the camera on
        call("showUi", "{state: 'outgoing_call', video: true, recipient: {name: 'Nina'}}");
        // The microphone and camera states reset for the new call, even though the previous call
        // left them toggled.
        shown(screen, "Nina");
        shown(screen, "Mute");
        shown(screen, "Camera off");
        assertTrue(hidden(screen, "Unmute") && hidden(screen, "Camera on"));

        // the page closes the screen itself
        call("showUi", "{state: 'incoming_call', caller: {name: 'Anna Petrova'}}");
        // The incoming call shows the same dialog again; closeUi from the page then hides it
        // without any button press.
        assertTrue(screen.isShowing());
        call("closeUi", "{}");
        assertFalse(screen.isShowing());
    }

    @Test public void callsThePluginCannotTakeAreAnsweredWithErrors() throws Exception {
        int before = AppRunner.scripts(page).size();
        // A showUi with two arguments, an unknown state, and createPeerConnection before any media
        // context are each rejected.
        call("showUi", "{state: 'incoming_call'}", "{}");
        call("showUi", "{state: 'ringing'}");
        call("createPeerConnection", "{}");
        // Rejected showUi calls answer with status false, code 1 and an invalid-action message;
        // createPeerConnection first reports through the error listener (5) and then gives its
        // failure answer with no message.
        assertEquals(List.of(
                "cordova.callbackFromNative(\"showUi\",false,1,\"invalid action: showUi\");",
                "cordova.callbackFromNative(\"showUi\",false,1,\"invalid action: showUi\");",
                "window.webrtc.CallBackExecute(5,\"createPeerConnection(): no webRtcContext\");",
                "cordova.callbackFromNative(\"createPeerConnection\",false,1,null);"), AppRunner.scripts(page, before));
    }

    @Test public void callAudioFollowsAWiredHeadset() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The speaker is turned on first, so the plug broadcast has something to switch off.
        audio.setSpeakerphoneOn(true);
        // As ACTION_HEADSET_PLUG defines, state 1 means plugged in and 0 unplugged; audio moves to
        // the headset and then back to the speaker.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The receiver runs on the main looper, so the looper must run before each check.
        AppRunner.run(100);
        assertFalse(audio.isSpeakerphoneOn());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppRunner.run(100);
        assertTrue(audio.isSpeakerphoneOn());
    }
}
