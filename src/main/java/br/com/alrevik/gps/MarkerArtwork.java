/*
 * Draws the map marker bitmaps in code: a heading arrow, a destination pin, and either a
 * traffic-light sign or a speed sign chosen by radar. Each bitmap is ARGB_8888 and marked as
 * extra-high density, so Android scales its fixed pixel coordinates relative to that density. The
 * speed sign passes the raw speed through MarkerPolicy.limit before drawing it, and the night
 * flags swap the palette. Each call allocates a new bitmap, and nothing is cached between calls.
 */
package br.com.alrevik.gps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

final class MarkerArtwork {
  private MarkerArtwork() {}

  /**
   * Draws the same closed path twice, first as a 10-px round-joined stroke and then as a fill on
   * top, so the fill covers the inner half of the stroke and leaves a 5-px rim outside it; the tip
   * is at (48,10) and the notch at (48,66).
   */
  static Bitmap arrow() {
    Bitmap bm = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
    bm.setDensity(DisplayMetrics.DENSITY_XHIGH);
    Canvas c = new Canvas(bm);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Path arrow = new Path();
    arrow.moveTo(48, 10);
    arrow.lineTo(77, 80);
    arrow.lineTo(48, 66);
    arrow.lineTo(19, 80);
    arrow.close();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeWidth(10);
    paint.setColor(Color.WHITE);
    c.drawPath(arrow, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(25, 118, 230));
    c.drawPath(arrow, paint);
    return bm;
  }

  /**
   * When traffic is true the speed string is ignored and the light sign is drawn.
   */
  static Bitmap radar(boolean traffic, String speed, boolean night) {
    return traffic ? trafficLight(night) : speedRadar(speed, night);
  }

  static Bitmap destination(boolean night) {
    Bitmap bitmap = Bitmap.createBitmap(112, 136, Bitmap.Config.ARGB_8888);
    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0x33000000);
    // This circle is drawn first so the pin paints over it. Centred at (56,116) with radius 22, it
    // reaches y=138, past the pin tip at 122, and the 136-px-tall bitmap clips it.
    canvas.drawCircle(56f, 116f, 22f, paint);
    Path pin = new Path();
    // Four cubic curves form a shape symmetric about x=56, running from the top at (56,8) out to
    // x=16 and x=96 and down to the tip at (56,122).
    pin.moveTo(56f, 8f);
    pin.cubicTo(24f, 8f, 16f, 32f, 16f, 54f);
    pin.cubicTo(16f, 82f, 56f, 122f, 56f, 122f);
    pin.cubicTo(56f, 122f, 96f, 82f, 96f, 54f);
    pin.cubicTo(96f, 32f, 88f, 8f, 56f, 8f);
    pin.close();
    paint.setColor(Color.WHITE);
    canvas.drawPath(pin, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(6f);
    paint.setStrokeJoin(Paint.Join.ROUND);
    // The outline and the flag share the one colour chosen by night.
    paint.setColor(night ? 0xFFFFCC4D : 0xFFD1493F);
    canvas.drawPath(pin, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(night ? 0xFFFFCC4D : 0xFFD1493F);
    // The bar at y=29..35 and the quadrilateral hung from its lower edge (down to y=61 at x=79 and
    // y=54 at x=53) are filled in the same colour as one flag.
    canvas.drawRect(50f, 29f, 79f, 35f, paint);
    Path flag = new Path();
    flag.moveTo(79f, 35f);
    flag.lineTo(79f, 61f);
    flag.lineTo(53f, 54f);
    flag.lineTo(53f, 35f);
    flag.close();
    canvas.drawPath(flag, paint);
    return bitmap;
  }

  private static Bitmap trafficLight(boolean night) {
    Bitmap bitmap = Bitmap.createBitmap(88, 144, Bitmap.Config.ARGB_8888);
    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    paint.setColor(Color.WHITE);
    // The inner rectangle is inset by 6 px on every side (10→16, 4→10, 78→72, 136→130), which
    // leaves a 6-px white border.
    canvas.drawRoundRect(10f, 4f, 78f, 136f, 22f, 22f, paint);
    paint.setColor(night ? 0xFF132333 : 0xFF253746);
    canvas.drawRoundRect(16f, 10f, 72f, 130f, 17f, 17f, paint);
    int[] colors = {0xFFEF514E, 0xFFFFCD40, 0xFF36BF7A};
    // The three lamps share x=44 and step 35 px down, so their centres are at y=35, 70 and 105,
    // each with radius 13.
    for (int i = 0; i < 3; i++) {
      paint.setColor(colors[i]);
      canvas.drawCircle(44f, 35f + i * 35f, 13f, paint);
    }
    return bitmap;
  }

  private static Bitmap speedRadar(String rawSpeed, boolean night) {
    Bitmap bitmap = Bitmap.createBitmap(224, 132, Bitmap.Config.ARGB_8888);
    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    paint.setColor(night ? 0xFF162839 : 0xFFFFFFFF);
    canvas.drawRoundRect(4f, 4f, 220f, 128f, 24f, 24f, paint);
    paint.setColor(night ? 0xFFD8E5EF : 0xFF293F50);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4f);
    // The same rounded rectangle is filled and then stroked, so the 4-px border sits over the edge
    // of the fill.
    canvas.drawRoundRect(4f, 4f, 220f, 128f, 24f, 24f, paint);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(night ? 0xFFFFFFFF : 0xFF203B50);
    canvas.drawRoundRect(18f, 44f, 81f, 91f, 9f, 9f, paint);
    canvas.drawRoundRect(30f, 34f, 57f, 49f, 4f, 4f, paint);
    paint.setColor(night ? 0xFF162839 : 0xFFFFFFFF);
    // The circle uses the background colour and is drawn over the larger block, which cuts a round
    // hole at (50,67).
    canvas.drawCircle(50f, 67f, 15f, paint);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(4f);
    paint.setColor(night ? 0xFFFFFFFF : 0xFF203B50);
    // This is an open arc (useCenter false) that starts at -65° and sweeps 100°, stroked 4 px.
    canvas.drawArc(69f, 19f, 100f, 53f, -65f, 100f, false, paint);
    paint.setStyle(Paint.Style.FILL);

    // An empty cleaned value means no usable limit. It changes the number to a dash and the
    // caption to SEM DADO.
    String speed = MarkerPolicy.limit(rawSpeed);
    boolean hasSpeed = !speed.isEmpty();
    paint.setColor(Color.WHITE);
    canvas.drawCircle(158f, 57f, 42f, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(7f);
    paint.setColor(0xFFD63837);
    canvas.drawCircle(158f, 57f, 42f, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(0xFF172635);
    // Three or more characters get size 41 and shorter strings get 50. An empty speed has length
    // 0, so the dash uses 50.
    paint.setTextSize(speed.length() > 2 ? 41f : 50f);
    // ascent is negative and descent positive, so subtracting half their sum centres the text box
    // on y=57, the ring centre. For example, ascent -38 and descent 10 give a baseline of
    // 57+14=71.
    float speedBaseline = 57f - (paint.ascent() + paint.descent()) / 2f;
    canvas.drawText(hasSpeed ? speed : "—", 158f, speedBaseline, paint);
    // The caption keeps the bold face and centre alignment and sits at y=118, below the ring,
    // whose stroke reaches about 57+42+3.5=102.5.
    paint.setTextSize(hasSpeed ? 21f : 17f);
    paint.setColor(night ? 0xFFFFFFFF : 0xFF263C4C);
    canvas.drawText(hasSpeed ? "km/h" : "SEM DADO", 158f, 118f, paint);
    return bitmap;
  }
}
