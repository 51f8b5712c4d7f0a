/*
 * Finds the app's launcher activity through the package manager, drives it to a visible state
 * under Robolectric with native graphics on a fixed 360x640dp xhdpi screen, draws its window into
 * a bitmap and writes that as a PNG file.
 */
package cn.sellemex.greensc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: `mvn -B test -Dtest=StartApp` launches the launcher screen and saves a picture of it under target/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity returns null when the package declares no launcher activity, so the next
		// line then fails with a NullPointerException.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// visible() attaches the window, so the decor view is laid out before its size is read.
		Activity activity = Robolectric.buildActivity(screen, launch).setup().visible().get();
		View root = activity.getWindow().getDecorView();
		// At xhdpi (density 2), 360x640dp gives about 720x1280 pixels; createBitmap rejects a zero
		// width or height.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The relative path resolves against the JVM working directory.
		File file = new File("target/start/launcher.png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The launcher screen is at " + file);
	}
}
