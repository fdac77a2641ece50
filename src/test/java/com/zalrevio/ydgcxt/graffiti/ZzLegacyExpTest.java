package com.zalrevio.ydgcxt.graffiti;

import android.graphics.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.*;

@RunWith(RobolectricTestRunner.class)
public class ZzLegacyExpTest {
    @Test
    public void exp() throws Exception {
        Bitmap b = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.png");
        try (OutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        BitmapFactory.Options op = new BitmapFactory.Options(); op.inMutable = true;
        Bitmap d = BitmapFactory.decodeStream(new FileInputStream(f), null, op);
        System.out.println("EXP decoded " + d.getWidth() + " px=" + Integer.toHexString(d.getPixel(10,10)) + " mutable=" + d.isMutable());
        Bitmap m = Bitmap.createBitmap(d, 0, 0, 50, 50, new Matrix(), true);
        System.out.println("EXP copy px=" + Integer.toHexString(m.getPixel(10,10)) + " mutable=" + m.isMutable());
        Canvas c = new Canvas(); c.setBitmap(m);
        Paint p = new Paint(); p.setColor(Color.BLUE); p.setStrokeWidth(5); p.setStyle(Paint.Style.STROKE);
        Path path = new Path(); path.moveTo(0, 10); path.lineTo(50, 10);
        c.drawPath(path, p);
        System.out.println("EXP drawn px=" + Integer.toHexString(m.getPixel(25,10)));
        try (OutputStream o = new FileOutputStream(f)) { m.compress(Bitmap.CompressFormat.PNG, 80, o); }
        Bitmap e = BitmapFactory.decodeStream(new FileInputStream(f));
        System.out.println("EXP saved px=" + Integer.toHexString(e.getPixel(25,10)) + " len=" + f.length() + " desc=" + org.robolectric.Shadows.shadowOf(e).getDescription());
    }
}
