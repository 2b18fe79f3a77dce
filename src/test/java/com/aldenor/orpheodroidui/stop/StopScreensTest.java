/*
 * Robolectric tests of each stop screen against a stub ContentServer. setUp downloads the sample
 * tour, gives ThemeManager the sample application, and makes every ShadowMediaPlayer report 60000
 * ms media while recording each created shadow in players. open starts a screen with tour and stop
 * extras, keeps its controller for teardown, and idles the main looper so posted setup has run
 * before checks. The helpers search views by type or text and send bare touches. The synchro tests
 * also run an NtpResponder and stop it in a finally block.
 */
package com.aldenor.orpheodroidui.stop;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.SampleContent;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.player.MediaController;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzAnswerActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzImagesActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzTextsActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.orpheodroidui.stop.unity.StopUnityActivity;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ContentServer;
import stubs.NtpResponder;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopScreensTest {

    private ContentServer server;
    /**
     * In creation order: get(0) is the first player a screen made, and get(1) is the one made
     * after a recreate.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * tearDown walks this list in order and destroys each controller. A test that destroys a
     * screen itself removes it from here first, so it is not destroyed twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SampleContent.resetDownloadManager();
        server = SampleContent.startServer();
        SampleContent.downloadSampleTour();
        ThemeManager.getInstance().setApplication(SampleContent.document(Application.class, "application.xml"));
        // The host's part: what the device's decoder would tell of the media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The listener records the shadow of every player created in the test, including ones the
        // screens create internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        SampleContent.resetDownloadManager();
        server.stop();
    }

    /**
     * Both extras are strings. Screens opened through this helper always read tour-1.
     */
    private <T extends Activity> T open(Class<T> type, String stopId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("tour", "tour-1").putExtra("stop", stopId);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first in child order; returns the first match, or null when the tree holds none. The
     * silent synchro test relies on that null.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Takes the first view whose text contains the given text. It throws IndexOutOfBoundsException
     * when none does.
     */
    private static View textView(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static void touch(View view) {
        // Sends only ACTION_DOWN at 0,0 with no matching ACTION_UP, so the touched view must react
        // on the down event itself.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void audioStop_playsWithGalleryControllerDescriptionAndTimecodes() throws Exception {
        StopAudioActivity activity = open(StopAudioActivity.class, "stop-audio");
        ImageViewPager pager = activity.findViewById(R.id.stop_audio_viewpager);
        TextView caption = activity.findViewById(R.id.stop_audio_textview);
        View description = activity.findViewById(R.id.stop_audio_webview_description);
        MediaController controller = find(activity.findViewById(R.id.stop_audio_root_layout), MediaController.class);

        // Playback starts on open. The gallery holds two images, the first page's caption joins
        // three lines, and the left arrow is disabled on page 0.
        assertTrue(activity.isPlaying());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("The red painting\nOil on canvas\nSample museum", caption.getText().toString());
        assertFalse(activity.findViewById(R.id.stop_audio_arrow_letf).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_audio_arrow_right).getVisibility());

        // Each click on the play button flips isPlaying, so two clicks return to playing.
        controller.getPlayButton().performClick();
        assertFalse(activity.isPlaying());
        controller.getPlayButton().performClick();
        assertTrue(activity.isPlaying());

        // The controller's button labelled "Text" toggles the description between VISIBLE and
        // INVISIBLE.
        View descriptionButton = textView(controller, "Text");
        descriptionButton.performClick();
        assertEquals(View.VISIBLE, description.getVisibility());
        descriptionButton.performClick();
        assertEquals(View.INVISIBLE, description.getVisibility());

        assertEquals(0, pager.getCurrentItem());
        SeekBar seekBar = find(controller, SeekBar.class);
        // The seek bar listener is called directly with fromUser true and progress 2500. After
        // idling, playback must stand at or past 2500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        idle();
        assertTrue(activity.getCurrentPosition() >= 2500);
        // The pager moves to the second image some time after the seek, so the test awaits it.
        // Then the caption must have changed to that image's.
        SampleContent.await(() -> pager.getCurrentItem() == 1);
        assertEquals("The blue painting", caption.getText().toString());
    }

    @Test
    public void audioStop_startsAtTheIntentsOffset() throws Exception {
        // Asks for timecode 10000 with a timestamp two seconds old. The expected position is 10000
        // + 2000 = 12000, and the upper bound of 14000 allows up to two seconds for setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopAudioActivity.class).putExtra("tour", "tour-1")
                .putExtra("stop", "stop-audio").putExtra("timecode", 10000).putExtra("timestamp", System.currentTimeMillis() - 2000);
        ActivityController<StopAudioActivity> controller = Robolectric.buildActivity(StopAudioActivity.class, intent).setup();
        opened.add(controller);
        idle();

        int position = controller.get().getCurrentPosition();
        assertTrue(position >= 12000 && position < 14000);
    }

    @Test
    public void slideshowStop_pagesWithArrowsAndTogglesItsPanel() {
        StopSlideShowActivity activity = open(StopSlideShowActivity.class, "stop-slideshow");
        ImageViewPager pager = activity.findViewById(R.id.stop_slideshow_viewpager);
        TextView caption = activity.findViewById(R.id.stop_slideshow_sliding_content_textview);
        View left = activity.findViewById(R.id.stop_slideshow_arrow_left);
        View right = activity.findViewById(R.id.stop_slideshow_arrow_right);
        View panel = activity.findViewById(R.id.stop_slideshow_sliding_content);

        // Three slides. Two right clicks move from index 0 to 2, the last one, where the right
        // arrow disables and the left enables.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("The red painting\nOil on canvas\nSample museum", caption.getText().toString());
        assertFalse(left.isEnabled());
        right.performClick();
        right.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("The green painting", caption.getText().toString());
        assertFalse(right.isEnabled());
        assertTrue(left.isEnabled());

        PhotoView slide = find(pager, PhotoView.class);
        // Each tap on a photo toggles the sliding panel: the first hides it as INVISIBLE, the
        // second shows it again.
        slide.getOnViewTapListener().onViewTap(slide, 0, 0);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        slide.getOnViewTapListener().onViewTap(slide, 0, 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    /** Taps each view, and lets the quiz's 1300 ms feedback pass after each. */
    private static void answer(View... views) {
        for (View view : views) {
            touch(view);
            // idleFor advances the main looper clock by 1300 ms, so work posted with a delay up to
            // that length runs before the next touch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        }
    }

    @Test
    public void imageQuiz_showsAWrongAnswerThenOpensTheAnswerOnceRight() {
        StopQuizzImagesActivity activity = open(StopQuizzImagesActivity.class, "stop-quizz-images");
        // image1 is the wrong answer. Touching it adds an overlay as a new last child of its cell,
        // at index children.
        View wrong = activity.findViewById(R.id.stop_quizz_images_image1);
        ViewGroup wrongCell = (ViewGroup) wrong.getParent();
        int children = wrongCell.getChildCount();

        touch(wrong);
        View overlay = wrongCell.getChildAt(children);
        assertEquals(-3407872, ((android.graphics.drawable.ColorDrawable) overlay.getBackground()).getColor());
        // After the 1300 ms feedback the overlay is gone, so the child count is back to its old
        // value and the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(children, wrongCell.getChildCount());
        assertFalse(activity.isFinishing());

        // image2 is right. The screen finishes, starts the answer screen for the same stop, and
        // leaves its first player STARTED.
        answer(activity.findViewById(R.id.stop_quizz_images_image2));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopQuizzAnswerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("stop-quizz-images", next.getStringExtra("stop"));
        assertTrue(players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void textQuiz_needsEveryRightProposition() {
        StopQuizzTextsActivity activity = open(StopQuizzTextsActivity.class, "stop-quizz-texts");

        assertEquals("1890", ((TextView) activity.findViewById(R.id.stop_quizz_texts_text3)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_quizz_texts_question_layout_image).getVisibility());
        // After text2 and text1 are touched the quiz stays open. It finishes only once text3 is
        // touched too.
        answer(activity.findViewById(R.id.stop_quizz_texts_text2), activity.findViewById(R.id.stop_quizz_texts_text1));
        assertFalse(activity.isFinishing());
        answer(activity.findViewById(R.id.stop_quizz_texts_text3));
        assertTrue(activity.isFinishing());
        assertEquals(StopQuizzAnswerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void answerScreen_showsTheStopsAnswerAndPlaysItsAudio() {
        // Opened directly on the images quiz stop, without going through the quiz.
        StopQuizzAnswerActivity activity = open(StopQuizzAnswerActivity.class, "stop-quizz-images");

        assertEquals("Well done!", ((TextView) activity.findViewById(R.id.stop_quizz_answer_message)).getText().toString());
        assertEquals("The second painting is the blue one.", ((TextView) activity.findViewById(R.id.stop_quizz_answer_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_quizz_answer_image).getVisibility());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.stop_quizz_answer_image)).getDrawable());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void answerScreen_keepsItsAudioPositionWhenRecreated() {
        open(StopQuizzAnswerActivity.class, "stop-quizz-images");
        // Lets 2000 ms of playback pass before recreating. The player made by the recreated
        // screen, players.get(1), must start at or past 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        opened.get(0).recreate();
        idle();

        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertTrue(players.get(1).getCurrentPositionRaw() >= 2000);
    }

    @Test
    public void unityStop_opensOnItsStopAndClosesThroughFinishActivity() {
        StopUnityActivity activity = open(StopUnityActivity.class, "stop-unity");

        // mStop is the stop named by the intent, whose title is "3D visit".
        assertEquals("3D visit", activity.mStop.getTitle());
        activity.finishActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void synchroStopWithoutAudio_opensWithoutAController() throws Exception {
        // Saves a tour, silent, whose one audio-view stop has synchro properties and an image
        // asset but no audio asset.
        new DataFilesPersistence(RuntimeEnvironment.getApplication()).saveTour(SampleContent.tour("<Tour id='silent'>"
                + "<TourMetadata><RootStopRef id='s'/></TourMetadata><Stop id='s' view='audio'><Title>Silent film</Title>"
                + "<AssetRef id='image-hall-1' usage='image'/><PropertySet><Property name='audio_synchro_ntp_server'>localhost:11123</Property>"
                + "<Property name='audio_synchro_url_start_video'>http://content.server/video/start</Property></PropertySet></Stop>"
                + "<Asset id='image-hall-1'><Source uri='http://content.server/media/hall-1.png' format='image/png' part='image' filesize='124'/></Asset></Tour>"), null);
        NtpResponder ntp = new NtpResponder(NtpResponder.SAMPLE_PORT, 0).start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopAudioActivity.class).putExtra("tour", "silent").putExtra("stop", "s");
            ActivityController<StopAudioActivity> controller = Robolectric.buildActivity(StopAudioActivity.class, intent).setup();
            opened.add(controller);
            idle();

            assertEquals("Silent film", controller.get().mStop.getTitle());
            // With no audio to play, the screen must hold no MediaController, so find returns
            // null.
            assertEquals(null, find(controller.get().findViewById(R.id.stop_audio_root_layout), MediaController.class));
        } finally {
            ntp.stop();
        }
    }

    @Test
    public void synchroStop_playsFromTheVideosPositionAndStopsOnClose() throws Exception {
        NtpResponder ntp = new NtpResponder(NtpResponder.SAMPLE_PORT, 60000).start();
        try {
            // The stub server reports the video as started 3000 ms before the NTP responder's
            // current time.
            server.setVideoStart(ntp.now() - 3000);
            long before = System.currentTimeMillis();
            StopAudioActivity activity = open(StopAudioActivity.class, "stop-synchro");
            // Waits until the first player exists and has reached STARTED.
            SampleContent.await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
            long took = System.currentTimeMillis() - before;

            int position = players.get(0).getCurrentPositionRaw();
            // The position must be at least 3000 ms and at most 3000 plus the time the open took
            // plus 50 ms. For example, if took is 400 the bound is 3450.
            assertTrue("position " + position, position >= 3000 && position <= 3000 + took + 50);
            // Removed from opened so tearDown does not destroy it again. Closing the screen must
            // leave its player in END.
            opened.remove(0).pause().stop().destroy();
            assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        } finally {
            ntp.stop();
        }
    }
}
