/*
 * Robolectric tests that drive the app's export features end to end. Each test signs a new account
 * in through Host, records a catch with CatchTest.recordCatch and taps a menu entry. choose then
 * answers the document picker the app opened with a temporary file and waits for the success
 * toast, after which the test reads the written bytes. The tests cover the CSV table, the ZIP
 * backup with its photo files and the PNG share card, including the share intent whose image is
 * served through a content provider.
 */
package com.ixrizo.app;

import static com.ixrizo.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Bitmap and Canvas do real drawing and decoding, so the saved card
 * decodes to a real 1080 by 1350 image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    /** Answers the document picker that the app opened with a file, as the host's picker would. */
    static File choose(MainActivity app, int request, String type, String done) throws Exception {
        // This takes the next started-for-result intent, so each call checks exactly one picker.
        // Below, the request code and MIME type tie it to the export kind: 40 for CSV, 41 for ZIP
        // and 42 for PNG.
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction()); assertEquals(request, picker.requestCode); assertEquals(type, picker.intent.getType());
        File file = File.createTempFile("chosen", ".out");
        // This hands RESULT_OK with a file: Uri back to the activity, as the picker would. The
        // write may finish later, so the next line waits up to Host.until's 15 s for the exact
        // toast text before the caller reads the file.
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        until(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        return file;
    }

    @Test public void csvExportWritesTheRecordsTable() throws Exception {
        MainActivity app = CatchTest.recordCatch(signedIn(cloud(), "Marta"), true, true);
        tap(app, "Exportar CSV");
        // The file is decoded as UTF-8 and split on "\n", so lines[0] is the header and lines[1]
        // the only record.
        String[] lines = new String(Files.readAllBytes(choose(app, 40, "text/csv", "Exportación guardada.").toPath()), StandardCharsets.UTF_8).split("\n");
        // The expected header begins with a U+FEFF byte order mark and separates columns with ';'.
        assertEquals("\uFEFFID;Pescador;Lugar;Fecha y hora;Largo (cm);Perímetro (cm);Peso estimado (kg);Latitud;Longitud;Foto", lines[0]);
        // Measurements must use comma decimals with two places (72,50) while coordinates keep dot
        // decimals. Text fields are double-quoted, and the photo column must equal the file name
        // held in the record's "photo" field.
        assertEquals("1;\"Marta\";\"Río Grande\";\"05/03/2026 18:30\";72,50;41,00;6,20;-53.786;-67.701;\"" + app.records.getJSONObject(0).getString("photo") + "\"", lines[1]);
    }

    @Test public void backupHoldsTheRecordsAndTheirPhotos() throws Exception {
        MainActivity app = CatchTest.recordCatch(signedIn(cloud(), "Beto"), false, true);
        tap(app, "Respaldo ZIP / Backup");
        File zip = choose(app, 41, "application/zip", "Exportación guardada.");
        List<String> names = new ArrayList<>(); String json = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // copy drains the current entry into a fresh buffer, so each entry is read
                // completely before getNextEntry moves on.
                names.add(entry.getName()); ByteArrayOutputStream out = new ByteArrayOutputStream(); MainActivity.copy(in, out);
                if (entry.getName().equals("capturas.json")) json = out.toString("UTF-8");
                // Cutting the 7-character "photos/" prefix gives the name of the same file in
                // app.photos(), and the zipped bytes must match it exactly.
                if (entry.getName().startsWith("photos/")) assertArrayEquals(Files.readAllBytes(new File(app.photos(), entry.getName().substring(7)).toPath()), out.toByteArray());
            }
        }
        // Comparing Lists also checks order: the CSV first, then the JSON, then the single photo.
        assertEquals(List.of("capturas.csv", "capturas.json", "photos/" + app.records.getJSONObject(0).getString("photo")), names);
        assertEquals("Trucha marrón", new JSONArray(json).getJSONObject(0).getString("species"));
    }

    /**
     * Shared by two tests: it opens the catch list, taps the first "Tarjeta" in view order and
     * expects the preview dialog. The neutral button saves the card through a PNG picker with
     * request 42, and the decoded result must be 1080 by 1350.
     */
    static Bitmap savedCard(MainActivity app) throws Exception {
        tap(app, "Mis capturas / My catches"); tap(app, "Tarjeta");
        assertEquals("Vista previa / Card preview", shadowOf(dialog()).getTitle().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        Bitmap card = BitmapFactory.decodeFile(choose(app, 42, "image/png", "Imagen guardada.").getPath());
        assertEquals(1080, card.getWidth()); assertEquals(1350, card.getHeight());
        return card;
    }

    @Test public void shareCardIsSavedAndSharedThroughThePhotoProvider() throws Exception {
        MainActivity app = CatchTest.recordCatch(signedIn(cloud(), "Ceci"), true, true);
        savedCard(app);
        // A second "Tarjeta" tap reopens the preview; the positive button leads to a list whose
        // first item is clicked. The looper is then idled so the resulting intent is recorded.
        tap(app, "Tarjeta"); press(DialogInterface.BUTTON_POSITIVE);
        dialog().getListView().performItemClick(null, 0, 0); shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(app).getNextStartedActivity();
        // The share intent must name a specific target package and carry image/png.
        assertEquals("com.instagram.android", sent.getPackage()); assertEquals("image/png", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content Uri of the app's photos authority whose name is 36 hex or
        // dash characters plus ".png", not a file Uri. Reading it back through the ContentResolver
        // proves the provider serves the card.
        assertTrue(uri.toString().matches("content://com\\.ixrizo\\.app\\.photos/[0-9a-f-]{36}\\.png"));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) { assertEquals(1080, BitmapFactory.decodeStream(in).getWidth()); }
    }

    @Test public void cardWithoutPhotoOrPlaceIsStillMade() throws Exception {
        // With both recordCatch flags false, passing means the card is still drawn at full size
        // and saved.
        savedCard(CatchTest.recordCatch(signedIn(cloud(), "Dani"), false, false));
    }
}
