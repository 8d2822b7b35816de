/*
 * Exports the activity's catch records and turns a single catch into a shareable image. The
 * records array becomes a semicolon-separated table. write saves that table on a background
 * thread, either alone or in a ZIP backup together with the raw JSON and the referenced photos.
 * For one catch, renderCard draws a 1080×1350 PNG card into the cache with the photo, measurements
 * in metric and imperial units, and a location QR code; shareCard previews it and offers sending
 * or saving. Saving uses a document picker, so saveCard parks the card in the static pending field
 * until saveImage gets the chosen destination.
 */
package com.ixrizo.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class ExportTools {
  /**
   * Card file waiting for its save destination: set by saveCard before the picker opens, read and
   * then cleared by saveImage, so each card can be saved once per pick.
   */
  static File pending;

  static String csv(MainActivity activity) {
    // The leading byte-order mark lets spreadsheet programs detect UTF-8, so accented headers and
    // names display correctly.
    final StringBuilder builder = new StringBuilder(
            "\uFEFFID;Pescador;Lugar;Fecha y hora;Largo (cm);Perímetro (cm);Peso estimado (kg);Latitud;Longitud;Foto\n");

    for (int index = 0;index < activity.records.length();index++) {
      final JSONObject item = activity.records.optJSONObject(index);

      // Null entries are skipped. Missing lat or lon become empty fields rather than being
      // dropped, so every row keeps the same ten columns.
      if (item != null)
        builder.append(item.optInt("id")).append(';').append(csvText(item.optString("fisher"))).append(';')
                .append(csvText(item.optString("place"))).append(';').append(csvText(activity.stamp(item.optLong("time")))).append(';')
                .append(activity.fmt(item.optDouble("length"))).append(';').append(activity.fmt(item.optDouble("girth"))).append(';')
                .append(activity.fmt(item.optDouble("weight"))).append(';').append(item.has("lat") ? item.optString("lat") : "").append(';')
                .append(item.has("lon") ? item.optString("lon") : "").append(';').append(csvText(item.optString("photo"))).append('\n');
    }
    return builder.toString();
  }

  static String csvText(String value) {
    if (value == null) value = "";
    // A value starting with =, +, @ or - (after optional whitespace) gets an apostrophe in front
    // so a spreadsheet shows it as text instead of evaluating it as a formula.
    if (value.matches("(?s)^\\s*[=+@\\-].*")) value = "'" + value;
    // Inner quotes are doubled before wrapping, so a value like say "hi" is written as "say
    // ""hi""", which keeps semicolons and line breaks inside one field.
    return "\"" + value.replace("\"", "\"\"") + "\"";
  }

  static void pick(MainActivity activity, boolean backup) {
    try {
      final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(backup ? "application/zip" : "text/csv");
      intent.putExtra(Intent.EXTRA_TITLE, backup ? "The-Fisherman-respaldo.zip" : "The-Fisherman-capturas.csv");
      // The request code, 41 for a backup and 40 for a table, is the only thing that tells the two
      // picks apart once the user has chosen a document.
      activity.startActivityForResult(intent, backup ? 41 : 40);
    } catch (Exception error) {
      activity.toast("No hay selector de archivos disponible.");
    }
  }

  static void write(MainActivity activity, Uri destination, boolean backup) {
    // Table, JSON text and photo names are all built here, before the thread starts, so the worker
    // reads these copies instead of the records array.
    final String table = csv(activity);
    final String json = activity.records.toString();
    final ArrayList<String> photos = new ArrayList<>();

    for (int index = 0;index < activity.records.length();index++) {
      final JSONObject item = activity.records.optJSONObject(index);
      if (item != null && item.has("photo")) photos.add(item.optString("photo"));
    }

    activity.toast("Exportando…");
    new Thread(() -> {
      // Mode "wt" truncates an existing document, so overwriting a larger earlier export leaves no
      // trailing bytes.
      try (OutputStream stream = activity.getContentResolver().openOutputStream(destination, "wt")) {
        // A null stream is turned into an exception so it reaches the same failure toast as any
        // other error.
        if (stream == null) throw new IOException();

        if (backup) {
          try (ZipOutputStream zip = new ZipOutputStream(stream)) {
            entry(zip, "capturas.csv", table.getBytes(StandardCharsets.UTF_8));
            entry(zip, "capturas.json", json.getBytes(StandardCharsets.UTF_8));

            // Deduplicating keeps first-seen order and stops a photo used by two records from
            // being added twice; a repeated entry name would make the ZIP stream throw.
            for (String photo : new LinkedHashSet<>(photos)) {
              // Only 36-character hex-and-dash names ending in .jpg are accepted, so no path
              // separator can reach the file lookup or the entry name.
              if (!photo.matches("[a-fA-F0-9-]{36}\\.jpg")) continue;
              final File file = new File(activity.photos(), photo);
              // Photos named in records but no longer on disk are skipped, so the backup still
              // completes.
              if (!file.exists()) continue;

              zip.putNextEntry(new ZipEntry("photos/" + photo));
              try (InputStream in = new FileInputStream(file)) { MainActivity.copy(in, zip); }
              zip.closeEntry();
            }
          }
        } else stream.write(table.getBytes(StandardCharsets.UTF_8));

        // Toasts are posted back to the UI thread, because the worker thread cannot show them
        // itself.
        activity.runOnUiThread(() -> activity.toast("Exportación guardada."));
      } catch (Exception error) {
        activity.runOnUiThread(() -> activity.toast("No se pudo exportar el archivo."));
      }
    }).start();
  }

  /**
   * Writes a whole byte array as a single entry, opening and closing it so the next entry starts
   * cleanly.
   */
  static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }

  /**
   * A random UUID name means repeated renders never overwrite a card that is still being shared or
   * saved. The mkdirs result is ignored because an existing folder is fine.
   */
  static File shared(Context context, String extension) {
    final File folder = new File(context.getCacheDir(), "shared");
    folder.mkdirs();
    return new File(folder, UUID.randomUUID() + "." + extension);
  }

  static Uri uri(File file) {
    // The URI is built from the file name alone, so the folder the file sits in is not part of it.
    return Uri.parse("content://com.ixrizo.app.photos/" + file.getName());
  }

  static void send(MainActivity activity, File file, String type, String packageName) {
    final Uri uri = uri(file);
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType(type);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    // Setting the URI as clip data as well as the stream extra, plus the read flag, grants the
    // receiving app permission to open it.
    intent.setClipData(ClipData.newRawUri("The Fisherman", uri));
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // A named package is tried first. If it is missing or refuses, the package is cleared and the
    // same intent falls through to the general chooser.
    if (packageName != null) {
      intent.setPackage(packageName);
      try { activity.startActivity(intent); return; }
      catch (ActivityNotFoundException | SecurityException error) {
        activity.toast("La red no está disponible para este formato. Elegí otra aplicación.");
        intent.setPackage(null);
      }
    }
    try { activity.startActivity(Intent.createChooser(intent, "Compartir con")); }
    catch (Exception error) { activity.toast("No hay aplicaciones para compartir."); }
  }

  static void shareCard(MainActivity activity, JSONObject item) {
    try {
      final File card = render(activity, item);
      final ImageView preview = new ImageView(activity);
      preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // The preview is decoded at most 900 px on its longer side, which is enough for a dialog and
      // far cheaper than the full card.
      preview.setImageBitmap(decode(card, 900));
      preview.setAdjustViewBounds(true);

      new AlertDialog.Builder(activity).setTitle("Vista previa / Card preview").setView(preview)
              .setPositiveButton("Compartir", (dialog, button) -> chooseShare(activity, card, item))
              .setNeutralButton("Guardar", (dialog, button) -> saveCard(activity, card, item))
              .setNegativeButton("Cerrar", null).show();
    } catch (Exception | OutOfMemoryError error) {
      // OutOfMemoryError is caught as well, since rendering and decoding allocate full-size
      // bitmaps.
      activity.toast("No se pudo crear la tarjeta. Revisá la foto de la captura.");
    }
  }

  static void chooseShare(MainActivity activity, File card, JSONObject item) {
    // Option 0 and option 1 map to fixed package names; option 2 passes null, which sends straight
    // to the chooser.
    new AlertDialog.Builder(activity).setTitle("Compartir con").setItems(new String[]{"Instagram", "TikTok", "Más aplicaciones"},
            (dialog, option) -> send(activity, card, "image/png", option == 0 ? "com.instagram.android" : option == 1 ? "com.zhiliaoapp.musically" : null)).show();
  }

  static void saveCard(MainActivity activity, File card, JSONObject item) {
    try {
      final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("image/png");
      intent.putExtra(Intent.EXTRA_TITLE, "The-Fisherman-" + item.optInt("id") + ".png");
      // Stored before the picker opens because the destination arrives later through the activity
      // result, not through this call.
      pending = card;
      activity.startActivityForResult(intent, 42);
    } catch (Exception error) { activity.toast("No se pudo abrir el selector."); }
  }

  static void saveImage(MainActivity activity, Uri destination) {
    try {
      // Without a pending card there is nothing to copy, so this goes straight to the failure
      // toast.
      if (pending == null) throw new IOException();
      try (InputStream source = new FileInputStream(pending); OutputStream output = activity.getContentResolver().openOutputStream(destination, "wt")) {
        MainActivity.copy(source, output);
      }
      activity.toast("Imagen guardada.");
    } catch (Exception error) { activity.toast("No se pudo guardar la imagen."); }
    finally { pending = null; }
  }

  static Bitmap decode(File file, int limit) {
    if (!file.exists()) return null;
    final BitmapFactory.Options bounds = new BitmapFactory.Options();
    // The first pass reads only the dimensions. The sample size then doubles while the longer side
    // divided by it is still above the limit: for 4000×3000 and limit 900 it goes 4000, 2000,
    // 1000, then stops at 8 giving 500. If the bounds cannot be read, the sizes stay negative and
    // the loop never runs.
    bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), bounds); bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > limit) bounds.inSampleSize *= 2;
    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), bounds);
    if (bitmap == null) return null;
    try {
      // The EXIF orientation tag turns the stored pixels upright; a file without the tag counts as
      // normal.
      final int rotation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      final Matrix matrix = new Matrix();
      switch (rotation) {
        case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
        case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
        case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
        // Transpose is a 90° rotation followed by a horizontal mirror; transverse does the same
        // with −90°.
        case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
        case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90); matrix.postScale(-1, 1); }
        // Normal or unknown orientations return the decoded bitmap unchanged, with no copy made.
        default -> { return bitmap; }
      }
      final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      // createBitmap can return the same object when nothing changes, so only a distinct source is
      // recycled.
      if (rotated != bitmap) bitmap.recycle();
      return rotated;
    } catch (Exception error) { return bitmap; }
  }

  static void contain(Canvas canvas, Bitmap bitmap, RectF area, Paint paint) {
    if (bitmap == null) return;
    // Scales to fit the whole bitmap inside the area while keeping its aspect ratio, centred: a
    // 200×100 image in a 400×400 area gets scale min(2, 4) = 2 and is drawn 400×200 with 100 px
    // empty above and below.
    final float scale = Math.min(area.width() / bitmap.getWidth(), area.height() / bitmap.getHeight());
    final float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
    canvas.drawBitmap(bitmap, null, new RectF(area.centerX() - width / 2, area.centerY() - height / 2, area.centerX() + width / 2, area.centerY() + height / 2), paint);
  }

  static void crop(Canvas canvas, Bitmap bitmap, RectF area, Paint paint) {
    if (bitmap == null) return;
    // Uses the larger scale so the image covers the whole area, and clips the overflow; save and
    // restore undo the clip for later drawing.
    final float scale = Math.max(area.width() / bitmap.getWidth(), area.height() / bitmap.getHeight());
    final float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
    canvas.save();
    canvas.clipRect(area);
    canvas.drawBitmap(bitmap, null, new RectF(area.centerX() - width / 2, area.centerY() - height / 2, area.centerX() + width / 2, area.centerY() + height / 2), paint);
    canvas.restore();
  }

  static void fitText(Canvas canvas, String text, float x, float y, float width, Paint paint) {
    final float original = paint.getTextSize();
    while (paint.measureText(text) > width && paint.getTextSize() > 20) paint.setTextSize(paint.getTextSize() - 1);
    if (paint.measureText(text) > width) {
      while (text.length() > 0 && paint.measureText(text + "…") > width) text = text.substring(0, text.length() - 1);
      text += "…";
    }
    canvas.drawText(text, x, y, paint);
    // The size is restored so the caller's next settings start from its own value, not from the
    // shrunken one.
    paint.setTextSize(original);
  }

  static File render(MainActivity activity, JSONObject item) throws IOException {
    // A record without a photo passes a null source, and the card then shows the logo in the photo
    // area.
    return renderCard(activity, item, item.has("photo") ? new File(activity.photos(), item.optString("photo")) : null);
  }

  static File renderCard(Context context, JSONObject item, File source) throws IOException {
    final int width = 1080, height = 1350;
    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    canvas.drawColor(0xFF102731);
    paint.setColor(0xFFF7F0DD); canvas.drawRoundRect(new RectF(20, 20, width - 20, height - 20), 24, 24, paint);
    paint.setColor(0xFF202326); canvas.drawRoundRect(new RectF(36, 36, width - 36, 186), 16, 16, paint);

    final Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
    // logoWidth is the logo's width at the 142 px header height and places the ® mark just right
    // of the centred logo: a 600×200 logo gives 426, so the mark starts at (1080 − 426) / 2 + 426
    // + 4 = 757.
    final float logoHeight = 142, logoWidth = logo.getWidth() * logoHeight / logo.getHeight(), mark = 24;
    contain(canvas, logo, new RectF(72, 40, width - 72, 182), paint);
    paint.setColor(0xFFF7F0DD); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(mark);
    canvas.drawText("®", (width - logoWidth) / 2 + logoWidth + 4, 65, paint);

        paint.setColor(0xFF123C48); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(26);
        // The id is zero-padded to four digits, so id 7 reads Nº 0007; a missing species falls
        // back to a fixed label.
        fitText(canvas, item.optString("species", "Especie sin indicar") + "  ·  Nº " + String.format(Locale.US, "%04d", item.optInt("id")), 55, 224, width - 130, paint);
        final RectF photoRect = new RectF(36, 240, width - 36, 955);
        paint.setColor(0xFF17333A); canvas.drawRoundRect(photoRect, 14, 14, paint);
        // The photo is decoded up to 2400 px, then fitted 4 px inside the dark photo frame.
        final Bitmap picture = source == null ? null : decode(source, 2400);
        if (picture != null) contain(canvas, picture, new RectF(40, 244, width - 40, 951), paint);
        else contain(canvas, logo, photoRect, paint);

    paint.setColor(0xFF123C48); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(29);
    fitText(canvas, item.optString("fisher") + " · " + item.optString("place"), 52, 997, width - 110, paint);
    paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(23);
    // Day/month/year with a 24-hour clock, using Argentine Spanish locale rules.
    fitText(canvas, new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "AR")).format(new Date(item.optLong("time"))), 52, 1030, width - 130, paint);

    final String[] labels = {"Peso / Weight", "Largo / Length", "Perímetro / Girth"};
    // Pounds come from kilograms × 2.2046226218 and inches from centimetres / 2.54, so 50 cm shows
    // as 50.0 cm / 19.7 in. The US locale keeps a dot as the decimal mark.
    final String[] values = {String.format(Locale.US, "%.2f kg / %.2f lb", item.optDouble("weight"), item.optDouble("weight") * 2.2046226218),
            String.format(Locale.US, "%.1f cm / %.1f in", item.optDouble("length"), item.optDouble("length") / 2.54),
            String.format(Locale.US, "%.1f cm / %.1f in", item.optDouble("girth"), item.optDouble("girth") / 2.54)};
    for (int row = 0; row < 3; row++) {
      // Rows start at 1050, 1128 and 1206 and are 76 px tall with 2 px gaps. They end at x = 770,
      // leaving the right side free for the QR code at 800–1020.
      final float y = 1050 + row * 78;
      paint.setColor(row % 2 == 0 ? 0xFFE3EBE7 : 0xFFF7F0DD);
      canvas.drawRect(48, y, width - 310, y + 76, paint);
      paint.setColor(0xFF123C48); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(24);
      fitText(canvas, labels[row], 60, y + 29, width - 390, paint);
      paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(26);
      fitText(canvas, values[row], 60, y + 61, width - 390, paint);
    }

    // The QR code is drawn only when both coordinates exist. It encodes a maps search link with
    // six decimals.
    if (item.has("lat") && item.has("lon")) {
      final String url = String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f", item.optDouble("lat"), item.optDouble("lon"));
      try {
        // An encoding failure is rethrown as IOException so it reaches the callers' handlers with
        // the other failures.
        final BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 220, 220);
        final Bitmap qr = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        // Each module of the bit matrix is copied as one black or white pixel into a bitmap of the
        // same size.
        for (int y = 0; y < matrix.getHeight(); y++) for (int x = 0; x < matrix.getWidth(); x++) qr.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        paint.setColor(0xFF000000); canvas.drawBitmap(qr, null, new RectF(800, 1084, 1020, 1304), paint); qr.recycle();
      } catch (WriterException error) { throw new IOException(error); }
    }

    final File destination = shared(context, "png");
    try (OutputStream output = new FileOutputStream(destination)) {
      // A false result from compress is turned into an exception so a half-written card is not
      // returned as a success.
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
    }
    // Bitmaps are recycled only after the PNG is written, since the file is all that callers use
    // from here on.
    bitmap.recycle(); logo.recycle(); if (picture != null) picture.recycle();
    return destination;
  }
}
