package uk.org.galrivio.event;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapLoader {
    public String path;

    public Bitmap loadBitmap() {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            try (InputStream stream = new FileInputStream(new File(path))) {
                return BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the given throwable unchanged without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
