/*
 * Starts a test renderer in the Arabic locale with a font manager over a 256 x 256 framebuffer
 * atlas whose "reserved" rectangle has zero height. Two checks follow: glyph frames after the
 * atlas dispatches its reload signal, and line wrapping of Arabic text in a StyledTextField.
 */
package app.text.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.render.BaseTexture;
import app.render.FramebufferTexture;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.TimerTest;
import yo.lib.gl.stage.TestRenderer;

/**
 * Glyphs packed into the atlas's reserved area are placed again after the atlas texture reloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontManagerTest {
    /**
     * Saved before the renderer starts so tearDown can restore it for the test thread.
     */
    private Controller mainController;

    @After
    public void tearDown() {
        // Resets the locale so later tests don't run in Arabic.
        LocaleManager.setLocale(null);
        // the test renderer's loop took the test thread: give it back to the main controller
        ControllerRegistry.register(mainController, Thread.currentThread());
    }

    private BaseTexture atlas;

    /** The font manager of a started renderer, in Arabic. */
    private FontManager arabicFonts() {
        // Sets up the error logger and the system context that the renderer needs.
        TimerTest.initSystem();
        mainController = ControllerRegistry.getCurrentController();
        LocaleManager.setLocale("ar");
        TestRenderer renderer = new TestRenderer();
        renderer.onSurfaceCreated(null, null);
        // Null GL arguments; the surface is 400 x 300.
        renderer.onSurfaceChanged(null, 400, 300);
        atlas = new FramebufferTexture(renderer.getTextureManager(), 256, 256);
        FontManager fonts = renderer.getFontManager();
        // The "reserved" rectangle sits at the origin with zero height.
        fonts.initialize(new TextureAtlas(atlas, Collections.singletonMap("reserved", new Rectangle(0, 0, 256, 0))));
        return fonts;
    }

    @Test
    public void anRtlLigatureIsPlacedAgainAfterTheAtlasReloads() {
        FontManager fonts = arabicFonts();
        Font font = fonts.getFont(new FontSpec("sans-serif", 16));
        // Looks the ligature up once before the reload.
        font.getLigatureTable().getLigature("\u0644\u0627");

        // as the texture manager does once the lost texture is loaded again
        atlas.getOnReload().dispatch(null);
        Glyph letter = font.getGlyph('a');
        Glyph ligature = font.getLigatureTable().getLigature("\u0644\u0627");
        // Fails if the ligature's frame starts at the same x as the letter's frame.
        assertNotEquals(letter.texture.getFrame().getX(), ligature.texture.getFrame().getX(), 0f);
    }

    @Test
    public void aLongArabicLastWordWrapsToTheNextLine() {
        FontManager fonts = arabicFonts();
        FontSpec spec = new FontSpec("sans-serif", 16);
        StyledTextField oneWord = new StyledTextField(fonts, "\u0633\u0644\u0627\u0645", spec);
        String longWord = "\u0627\u0644\u0645\u0633\u062a\u0634\u0641\u064a\u0627\u062a\u0627\u0644\u0645\u062f\u0627\u0631\u0633";
        StyledTextField twoWords = new StyledTextField(fonts, "\u0633\u0644\u0627\u0645 " + longWord, spec);
        // Twice the width of one short word; the expected height of two lines means the long
        // second word wraps.
        twoWords.setMaxWidth(oneWord.getWidth() * 2);

        assertEquals(2 * oneWord.getHeight(), twoWords.getHeight(), 0f);
    }
}
