/*
 * Tests of searching from the main screen. photos() writes index files for two folders, Trip and
 * Home, listing image paths relative to each folder. Each test types words into editText1 and
 * triggers button_s, button_w or the keyboard action. It then checks the "files" extra of the
 * Thumbs intent, the toasts and the output texts.
 */
package com.midefen.apps.xvfviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.midefen.apps.xvf.AppTestCase;
import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.FName;
import com.midefen.apps.xvf.Thumbs;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

public class SearchTest extends AppTestCase {
    /**
     * Both folders are created again before each test by photos().
     */
    File trip, home;

    @Before
    public void photos() throws Exception {
        trip = folder(sd, "Trip");
        home = folder(sd, "Home");
        // Index entries may include subfolders, and each match is reported as the folder path plus
        // "/" plus the entry.
        text(FName.busqfile(trip), "2024/beach_Praia-240101_1.jpg", "2024/beach_Praia-240315_2.jpg", "dune_Dunas-230101_1.jpg");
        text(FName.busqfile(home), "garden_Casa-220505_1.jpg", "beach_Casa-220606_1.jpg");
        imageFolders(trip, home);
    }

    /**
     * Fills the search box without submitting it, so each test chooses how the search is
     * triggered.
     */
    XvfActivity type(String words) {
        XvfActivity main = main();
        ((EditText) main.findViewById(R.id.editText1)).setText(words);
        return main;
    }

    @Test
    public void searchOpensTheMatchesOfEveryFolder() {
        XvfActivity main = type("beach");
        main.findViewById(R.id.button_s).performClick();
        Intent thumbs = shadowOf(main).getNextStartedActivity();
        assertEquals(Thumbs.class.getName(), thumbs.getComponent().getClassName());
        // Matches come in folder order, then in index order: the two Trip beaches first, then the
        // Home one, while the garden and dune entries are left out.
        assertEquals(Arrays.asList(trip + "/2024/beach_Praia-240101_1.jpg", trip + "/2024/beach_Praia-240315_2.jpg",
                home + "/beach_Casa-220606_1.jpg"), thumbs.getStringArrayListExtra("files"));
        assertEquals("3 images matching 'beach'", lastToast());
    }

    @Test
    public void fewerThanThreeCharactersAreNotSearched() {
        // Two letters are under the three-character minimum, so button_s stays hidden and the
        // search action only shows Envirs.AtLeast without starting anything.
        XvfActivity main = type("be");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_s).getVisibility());
        ((EditText) main.findViewById(R.id.editText1)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Envirs.AtLeast, lastToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noMatchSaysSo() {
        XvfActivity main = type("snow");
        main.findViewById(R.id.button_s).performClick();
        assertEquals("snow:\n\nno match", text(main, R.id.outinfo));
    }

    @Test
    public void aFolderWithoutIndexIsReported() throws Exception {
        // Home loses its index but keeps a matching jpeg on disk. The search reports the missing
        // index in the first toast and still opens Thumbs with only Trip's 2 matches, so the file
        // on disk is not found without an index.
        FName.busqfile(home).delete();
        jpeg(new File(home, "beach_Casa-220606_1.jpg"), 10, 10);
        XvfActivity main = type("beach");
        main.findViewById(R.id.button_s).performClick();
        assertEquals("ERROR\n\nMissing index for\n\n" + home + "\n\nPlease rebuild image index.", toasts().get(0));
        assertEquals(2, shadowOf(main).getNextStartedActivity().getStringArrayListExtra("files").size());
    }

    @Test
    public void whereListsPlacesAndDatesWithTheirDescriptions() throws Exception {
        // legendas.txt maps a place code to its description, and a "-" in the description is shown
        // as ", " ("Praia-do Forte" becomes "Praia, do Forte"). The .where.list names carry the
        // place after "_" and the date after "-".
        text(new File(trip, "legendas.txt"), "Praia;Praia-do Forte", "Dunas;Dunas de Natal");
        text(new File(trip, ".where.list"), "beach_Praia-240101_1.jpg", "beach_Praia-240315_2.jpg", "beach_Dunas-200101.jpg");
        XvfActivity main = type("beach");
        // A click groups every matching .where.list line by place: 2 places, 3 dates. A long click
        // gives 1 place and 2 dates, dropping the Dunas 200101 entry, which no folder index lists.
        main.findViewById(R.id.button_w).performClick();
        assertEquals("Dunas de Natal: 200101\nPraia, do Forte: 240101, 240315", text(main, R.id.outt));
        assertEquals("beach\nmatches:\n\n2 places\n3 dates\n (globally)", lastToast());
        main.findViewById(R.id.button_w).performLongClick();
        assertEquals("Praia, do Forte: 240101, 240315", text(main, R.id.outt));
        assertEquals("beach\nmatches:\n\n1 place\n2 dates\n (locally)", lastToast());
    }
}
