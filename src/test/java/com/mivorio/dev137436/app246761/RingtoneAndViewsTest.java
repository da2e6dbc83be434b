/*
 * Tests the ringtone service together with several custom views and the Glide module. setRingtone
 * starts SetRingtoneService with an item, a folder and a ringtone type, runs onHandleIntent on the
 * test thread, and idles the looper. It then returns the local RINGTONE_SET or ERROR broadcasts
 * the service sent; unregistering before returning keeps each call's list to its own job. The file
 * tests check the resulting MediaStore row and default ringtone URI. The view tests check scrim
 * painting, forced focus and adapter release on detach. The last test checks that the
 * manifest-declared Glide module prefers ARGB_8888.
 */
package com.mivorio.dev137436.app246761;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndViewsTest {
	/**
	 * Both the extra keys and the broadcast actions share this prefix.
	 */
	private static final String P = "com.mivorio.dev137436.app246761.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();

	/** Starts the service as Radio22797.setRingtoneFromItem does and returns the broadcasts it sent. */
	private List<Intent> setRingtone(AudioItem item, int type) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		filter.addAction(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// An intent's categories must all appear in the filter, so DEFAULT lets broadcasts
		// carrying it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", "Radio22797");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		return received;
	}

	private static AudioItem item(String uri, AudioItem.Type type) {
		AudioItem item = new AudioItem();
		item.title = "Jingle";
		item.uri = uri;
		item.type = type;
		return item;
	}

	private File jingle() throws Exception {
		File source = new File(context.getCacheDir(), "jingle.mp3");
		FileOutputStream out = new FileOutputStream(source);
		// Four bytes give the copy a known length to check later.
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		return source;
	}

	@Test
	public void fileItemIsCopiedAddedToMediaStoreAndMadeTheDefault() throws Exception {
		File source = jingle();

		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };

		for (int i = 0; i < types.length; i++) {
			// Each of the three types is one run, and each must send exactly one RINGTONE_SET
			// broadcast.
			List<Intent> sent = setRingtone(item(source.getAbsolutePath(), AudioItem.Type.FILE), types[i]);
			assertEquals(1, sent.size());
			assertEquals(P + "RINGTONE_SET", sent.get(0).getAction());

			Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			assertNotNull(set);
			Cursor row = context.getContentResolver().query(set, null, null, null, null);
			assertTrue(row.moveToFirst());
			// From Android 10 MediaStore places the copy: in the public folder of that type.
			assertEquals(dirs[i] + "/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
			// A copy length of 4 bytes shows that the file's contents were written, not just a
			// row.
			assertEquals(4, new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length());
			assertEquals("Jingle", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			// Only the flag column matching the requested type is checked for 1.
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
			row.close();
		}
	}

	@Test
	public void streamOrMissingFileBroadcastsError() throws Exception {
		File missing = new File(context.getCacheDir(), "none.mp3");
		// The first item points at a real file but is typed STREAM, the second file does not
		// exist, and the third is a bare name with no such file.
		AudioItem[] items = {
				item(jingle().getAbsolutePath(), AudioItem.Type.STREAM),
				item(missing.getAbsolutePath(), AudioItem.Type.FILE),
				item("no_such_asset.mp3", AudioItem.Type.FILE) };
		for (AudioItem item : items) {
			List<Intent> sent = setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
			assertEquals(item.uri, 1, sent.size());
			assertEquals(item.uri, P + "ERROR", sent.get(0).getAction());
		}
		// After all three errors, no default notification sound is set and no audio row exists in
		// MediaStore.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, rows.getCount());
		rows.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scrimViewsPaintInsetForegroundOverTheInsetBandsOnly() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#ff0000").build();
		ViewGroup[] views = {
				new ScrimInsetsFrameLayout(context, attrs),
				new ScrimInsetsLinearLayout(context, attrs),
				new ScrimInsetsRelativeLayout(context, attrs) };
		for (ViewGroup view : views) {
			String name = view.getClass().getSimpleName();
			view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 100, 100);

			Bitmap before = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(before));
			// Before any insets arrive, nothing is painted, so the pixel stays fully transparent.
			assertEquals(name, 0, before.getPixel(50, 5));

			// Insets of 10 at the top and 20 at the bottom on a 100-pixel view give bands at y 0–9
			// and y 80–99. So y 5 and y 85 must be red, and y 15 and y 50, inside the content,
			// must stay clear.
			assertTrue(name, fitSystemWindows(view, new Rect(0, 10, 0, 20)));
			Bitmap after = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(after));
			assertEquals(name, Color.RED, after.getPixel(50, 5));
			assertEquals(name, Color.RED, after.getPixel(50, 85));
			assertEquals(name, 0, after.getPixel(50, 50));
			assertEquals(name, 0, after.getPixel(50, 15));
		}
	}

	/**
	 * Casts to each concrete class to reach that class's fitSystemWindows. Any view that is
	 * neither of the first two types is treated as ScrimInsetsRelativeLayout and would fail the
	 * cast otherwise.
	 */
	private static boolean fitSystemWindows(ViewGroup view, Rect insets) {
		if (view instanceof ScrimInsetsFrameLayout) {
			return ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets);
		}
		if (view instanceof ScrimInsetsLinearLayout) {
			return ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets);
		}
		return ((ScrimInsetsRelativeLayout) view).fitSystemWindows(insets);
	}

	@Test
	public void scrollingTextViewStaysFocusedAndRecyclerViewDropsAdapterOnDetach() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);

		ScrollingTextView title = new ScrollingTextView(activity);
		title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		root.addView(title);
		// The view must still report focus after clearFocus; a marquee-ellipsized TextView scrolls
		// only while focused or selected.
		title.clearFocus();
		assertTrue(title.isFocused());

		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		// The adapter has no items; only its identity matters to the test.
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 0;
			}
		};
		list.setAdapter(adapter);
		root.addView(list);
		assertSame(adapter, list.getAdapter());
		// Removing the list from its window must make it drop the adapter it held while attached.
		root.removeView(list);
		assertNull(list.getAdapter());
	}

	@Test
	public void glideFindsTheManifestModuleWhichDecodesArgb8888() throws Exception {
		GlideModule found = null;
		// ManifestParser returns the modules declared in the manifest's meta-data, and the last
		// GlideConfiguration among them is kept.
		for (GlideModule module : new ManifestParser(context).parse()) {
			if (module instanceof GlideConfiguration) {
				found = module;
			}
		}
		assertNotNull(found);

		GlideBuilder builder = new GlideBuilder(context);
		found.applyOptions(context, builder);
		// decodeFormat is read by reflection from GlideBuilder's private field to see what
		// applyOptions set.
		Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
	}
}
