/*
 * Robolectric tests for the catch records of a signed-in account: recording, persisting, editing,
 * viewing and deleting them. recordCatch fills the form and plays the map and camera round trips.
 * It builds MapActivity from the intent the form started, and writes a JPEG through the output URI
 * of the camera intent, as those apps would. A fresh launch() reloads records.json from disk, so
 * values checked on it prove what was persisted, not what was in memory.
 */
package com.ixrizo.app;

import static com.ixrizo.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatchTest {
    /** Fills the form of a new catch, picks its place on the map and takes its photo as the host's apps would. */
    static MainActivity recordCatch(MainActivity app, boolean withPlace, boolean withPhoto) throws Exception {
        tap(app, "Nueva captura / New catch");
        assertEquals("form", app.screen);
        type(app, "Lugar / Place", "Río Grande"); type(app, "Especie / Species", "Trucha marrón");
        // Day first: this stands for 5 March 2026 at 18:30.
        type(app, "Fecha y hora (dd/MM/aaaa HH:mm)", "05/03/2026 18:30");
        // Both decimal marks are used on purpose: "72,5" checks the comma handling and "6.2" the
        // dot.
        type(app, "Largo (cm)", "72,5"); type(app, "Perímetro (cm)", "41"); type(app, "Peso estimado (kg)", "6.2");
        if (withPlace) {
            tap(app, "Elegir en el mapa / Map");
            ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            // The MapActivity is built from the exact started intent, so any lat/lon extras the
            // form passed reach it.
            ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, started.intent).setup(); MapActivity map = controller.get();
            assertTrue(shadowOf((WebView) all(map.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0)).getLastLoadDataWithBaseURL().data.contains("L.map"));
            // Simulates a pick from the page, then idles the main looper so the posted UI work
            // runs before confirming.
            map.new Bridge().select(-53.786, -67.701); shadowOf(Looper.getMainLooper()).idle();
            tap(map, "Confirmar ubicación");
            assertTrue(map.isFinishing());
            // Delivers the map's result intent to the form as the answer to the MAP request.
            shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        }
        if (withPhoto) {
            tap(app, "Tomar foto / Take photo");
            ShadowActivity.IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888); shot.eraseColor(0xFF3C7A5A);
            // Writes a 640×480 JPEG to the camera intent's output URI, which the activity then
            // copies into its photos directory.
            try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) { shot.compress(Bitmap.CompressFormat.JPEG, 90, out); }
            // The camera result carries no data because the form reads the shot from the file, not
            // from the intent.
            shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
            assertNotNull(app.picture.getDrawable());
        }
        app.publicBox.setChecked(true);
        tap(app, "Guardar / Save");
        // Only a successful save returns to home.
        assertEquals("home", app.screen);
        return app;
    }

    /**
     * The fisher and nickname are never typed, so they come from the signed-in profile's prefill.
     * After the restart, id 1 leaves nextId at 2.
     */
    @Test public void recordedCatchWithPlaceAndPhotoIsThereAfterRestart() throws Exception {
        MainActivity app = recordCatch(signedIn(cloud(), "Marta"), true, true);
        assertEquals("Marta", app.records.getJSONObject(0).getString("fisher"));
        MainActivity again = launch().get();
        assertEquals(1, again.records.length());
        JSONObject item = again.records.getJSONObject(0);
        assertEquals(1, item.getInt("id")); assertEquals("Trucha marrón", item.getString("species")); assertEquals("Pique", item.getString("nickname"));
        assertEquals(72.5, item.getDouble("length"), 0); assertEquals(41, item.getDouble("girth"), 0); assertEquals(6.2, item.getDouble("weight"), 0);
        assertEquals(-53.786, item.getDouble("lat"), 1e-9); assertEquals(-67.701, item.getDouble("lon"), 1e-9); assertTrue(item.getBoolean("public"));
        assertEquals(MainActivity.format().parse("05/03/2026 18:30").getTime(), item.getLong("time"));
        // The photo name is a random UUID (36 characters) followed by .jpg.
        assertTrue(item.getString("photo").matches("[0-9a-f-]{36}\\.jpg"));
        assertTrue(new File(again.photos(), item.getString("photo")).length() > 0);
        assertEquals(2, again.nextId);
    }

    /**
     * The text "largo" cannot be parsed, so the save is refused. The form stays open with no
     * record added and the length field shows the error.
     */
    @Test public void unreadableNumberKeepsTheForm() throws Exception {
        MainActivity app = signedIn(cloud(), "Nora");
        tap(app, "Nueva captura / New catch"); type(app, "Largo (cm)", "largo");
        tap(app, "Guardar / Save");
        assertEquals("form", app.screen); assertEquals(0, app.records.length());
        assertEquals("Número / Number", app.length.getError().toString());
    }

    /**
     * Editing updates record 0 in place: the id and photo file stay the same. Because no place was
     * picked, the record has no lat.
     */
    @Test public void editingKeepsTheRecordIdAndItsPhoto() throws Exception {
        MainActivity app = recordCatch(signedIn(cloud(), "Juan"), false, true);
        String photo = app.records.getJSONObject(0).getString("photo");
        tap(app, "Mis capturas / My catches"); tap(app, "Editar");
        assertEquals(0, app.editing);
        type(app, "Especie / Species", "Trucha arcoíris"); tap(app, "Guardar / Save");
        MainActivity again = launch().get();
        assertEquals(1, again.records.length());
        JSONObject item = again.records.getJSONObject(0);
        assertEquals(1, item.getInt("id")); assertEquals("Trucha arcoíris", item.getString("species")); assertEquals(photo, item.getString("photo"));
        assertFalse(item.has("lat"));
    }

    /**
     * A cloud_id is set and persisted by hand so that the delete has a remote id to queue. The
     * test then checks that zoom gets a bitmap and releases it on dismiss, and that delete removes
     * the record and its photo file and survives a restart.
     */
    @Test public void photoOpensFullScreenAndDeleteQueuesTheCloudId() throws Exception {
        MainActivity app = recordCatch(signedIn(cloud(), "Sofi"), true, true);
        String cloudId = "0f6b9c3e-8c1a-4c2e-9d5b-3a7e2f1b4c6d"; app.records.getJSONObject(0).put("cloud_id", cloudId); app.persist();
        File photo = new File(app.photos(), app.records.getJSONObject(0).getString("photo"));
        tap(app, "Mis capturas / My catches");
        // The thumbnail is the only image on the captures screen.
        ImageView thumb = all(app.getWindow().getDecorView(), ImageView.class, new ArrayList<>()).get(0); thumb.performClick();
        Dialog zoom = ShadowDialog.getLatestDialog(); ZoomPhoto view = all(zoom.getWindow().getDecorView(), ZoomPhoto.class, new ArrayList<>()).get(0);
        // The private bitmap and matrix fields are read through reflection.
        java.lang.reflect.Field bitmap = ZoomPhoto.class.getDeclaredField("bitmap"); bitmap.setAccessible(true);
        assertNotNull(bitmap.get(view));
        // Pinch to zoom, lift the first finger and drag on with the second: the image moves only by the drag.
        shadowOf(Looper.getMainLooper()).idle(); java.lang.reflect.Field field = ZoomPhoto.class.getDeclaredField("matrix"); field.setAccessible(true); Matrix matrix = (Matrix) field.get(view);
        // Pointer 0 goes down at (150,200) and pointer 1 joins at (170,220). The two then move
        // apart, which is a pinch.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 150, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 150, 200, 170, 220));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 60, 110, 260, 310)); view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, -40, 10, 360, 410));
        // Pointer 0 lifts, leaving pointer 1 at (360,410).
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, -40, 10, 360, 410));
        float[] before = new float[9], after = new float[9]; matrix.getValues(before);
        // Pointer 1 moves from (360,410) to (355,405), so the translation must change by exactly
        // -5 on both axes, with no jump from the lifted pointer.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 355, 405)); matrix.getValues(after);
        assertEquals(-5, after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 0.01); assertEquals(-5, after[Matrix.MTRANS_Y] - before[Matrix.MTRANS_Y], 0.01);
        zoom.dismiss(); shadowOf(Looper.getMainLooper()).idle();
        // After dismiss, the view must have dropped its bitmap.
        assertNull(bitmap.get(view));
        tap(app, "Borrar"); press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, app.records.length()); assertFalse(photo.exists());
        assertTrue(DeletedCaptures.read(app.profile()).contains(cloudId));
        // A fresh launch still shows no records, so the delete was persisted.
        assertEquals(0, launch().get().records.length());
    }

    /** A touch event whose pointers have ids from first on, at the given x, y pairs. */
    static MotionEvent touch(int action, int first, float... at) {
        // Every two values in at are one pointer, so four values give two pointers with ids first
        // and first+1.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[at.length / 2]; MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) { ids[i] = new MotionEvent.PointerProperties(); ids[i].id = first + i; points[i] = new MotionEvent.PointerCoords(); points[i].x = at[2 * i]; points[i].y = at[2 * i + 1]; }
        // Down time and event time are the same. Precision is 1 and meta state, buttons and flags
        // are 0.
        long now = SystemClock.uptimeMillis(); return MotionEvent.obtain(now, now, action, ids.length, ids, points, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
