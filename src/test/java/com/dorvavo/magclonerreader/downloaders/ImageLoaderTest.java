package com.dorvavo.magclonerreader.downloaders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import localservice.MagazineService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		MagazineService.stop();
	}

	@Test
	public void aBinCoverLoadsAsABitmap() throws Exception {
		String cover = MagazineService.start(0) + "/content/1011/low/0000.bin";
		AtomicReference<Bitmap> loaded = new AtomicReference<>();

		ImageLoader.getInstance(context, 1, false).load(cover, loaded::set);
		for (int i = 0; i < 500 && loaded.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		assertEquals(120, loaded.get().getWidth());
		assertEquals(160, loaded.get().getHeight());
	}
}
