/*
 * Checks that the MIDlet opens on its title scene and that keys move the title selection and open
 * an entry. Also checks that PaletteSprite.read takes an image whole from a stream whose bulk
 * reads return at most 16 bytes per call. A reader that assumed one read fills its buffer would
 * receive a cut-off PNG and fail on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The MIDlet starts on its title menu, which answers the keys; its art is read whole. */
public class TitleTest extends GameDriver {

    @Test
    public void downMovesTheSelectionAndFireOnSettingsOpensIt() throws Exception {
        // Scene 2 is the first scene the game shows.
        assertEquals(2, Game.currentScene);
        assertNotNull(get(MainMenu.class, "titleSprite"));
        assertEquals(0, getInt(MainMenu.class, "menuState"));
        // Five DOWN presses from index 0 land on index 5; FIRE there moves the menu to state 4.
        for (int i = 0; i < 5; ++i) {
            press(DOWN);
        }
        assertEquals(5, getInt(MainMenu.class, "selectedIndex"));
        press(FIRE);
        assertEquals(4, getInt(MainMenu.class, "menuState"));
    }

    @Test
    public void aSheetIsReadWholeFromAStreamThatGivesFewBytesAtATime() throws Exception {
        // Copies the PNG byte by byte so that its length is known before the header is written.
        InputStream png = TitleTest.class.getResourceAsStream("/bin/select.png");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = png.read()) != -1;) {
            bytes.write(b);
        }
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sheet);
        // Header fields are written in the widths the reader takes them: byte, short, byte, short,
        // then an int holding the PNG length. That is 10 bytes before the image data.
        out.writeByte(1);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        // Each bulk read is capped at 16 bytes, so for example a 100-byte PNG needs 7 calls to be
        // read whole.
        InputStream chunks = new FilterInputStream(new ByteArrayInputStream(sheet.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        };
        // The decoded image is read from the private field; 12 is the width the test expects for
        // select.png.
        Field image = PaletteSprite.class.getDeclaredField("currentImage");
        image.setAccessible(true);
        assertEquals(12, ((Image) image.get(PaletteSprite.read(new DataInputStream(chunks)))).getWidth());
    }
}
