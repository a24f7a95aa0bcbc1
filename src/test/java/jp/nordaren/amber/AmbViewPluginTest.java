/*
 * The tests drive AmbImageViewPlugin and AmbButtonViewPlugin as a game would: Init builds a view
 * from pixel arrays and adds it to the static AmbPlatformViewPlugin.m_layout, placed over the
 * activity's content. The setters then change its size, position, visibility and stacking order.
 * View changes can be posted to the main looper, so each step is followed by idling it before its
 * state is read.
 */
package jp.nordaren.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Image and button views over the Unity activity, their layout and their destruction.
 */
@RunWith(RobolectricTestRunner.class)
public class AmbViewPluginTest
{
	@Before
	public void setUp()
	{
		// Each test is a new process: the shared layout belongs to the activity started here.
		AmbPlatformViewPlugin.m_layout = null;
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	/**
	 * Assumes the view's drawable is a BitmapDrawable; any other drawable throws
	 * ClassCastException.
	 */
	private static Bitmap bitmapOf(ImageView view)
	{
		return ((BitmapDrawable)view.getDrawable()).getBitmap();
	}

	/**
	 * Builds a 1×1 image of one colour, so tests can tell views apart by their single pixel.
	 */
	private static AmbImageViewPlugin image(int color)
	{
		AmbImageViewPlugin plugin = new AmbImageViewPlugin();
		plugin.Init(new int[]{color}, 1, 1);
		ShadowLooper.idleMainLooper();
		return plugin;
	}

	/**
	 * Texture 0 is the normal image and 1 the pressed image, as
	 * buttonShowsPressedTextureAndSendsOnClick checks, and both are set before Init builds the
	 * button.
	 */
	private static AmbButtonViewPlugin button(String gameObject)
	{
		AmbButtonViewPlugin plugin = new AmbButtonViewPlugin();
		plugin.SetTexture(0, new int[]{Color.RED}, 1, 1);
		plugin.SetTexture(1, new int[]{Color.BLUE}, 1, 1);
		plugin.Init(gameObject);
		ShadowLooper.idleMainLooper();
		return plugin;
	}

	@Test
	public void imageIsBuiltFromRowMajorPixelsInTheSharedLayout()
	{
		AmbImageViewPlugin plugin = new AmbImageViewPlugin();
		// Pixels are row-major, index y*width+x: for width 3, (1,0) is index 1 GREEN, (0,1) is
		// index 3 WHITE and (2,1) is index 5 YELLOW.
		plugin.Init(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW}, 3, 2);
		ShadowLooper.idleMainLooper();

		assertSame(UnityPlayer.currentActivity.findViewById(android.R.id.content), AmbPlatformViewPlugin.m_layout.getParent());
		assertEquals(1, AmbPlatformViewPlugin.m_layout.getChildCount());
		ImageView view = (ImageView)AmbPlatformViewPlugin.m_layout.getChildAt(0);
		// New views start GONE until SetVisibility(true) is called.
		assertEquals(View.GONE, view.getVisibility());
		Bitmap bitmap = bitmapOf(view);
		assertEquals(Color.GREEN, bitmap.getPixel(1, 0));
		assertEquals(Color.WHITE, bitmap.getPixel(0, 1));
		assertEquals(Color.YELLOW, bitmap.getPixel(2, 1));
	}

	@Test
	public void buttonShowsPressedTextureAndSendsOnClick()
	{
		AmbButtonViewPlugin plugin = button("Menu");
		// A texture at index 2 set after Init is expected to leave the shown normal texture red.
		plugin.SetTexture(2, new int[]{Color.GREEN}, 1, 1);
		ImageButton button = (ImageButton)AmbPlatformViewPlugin.m_layout.getChildAt(0);
		assertEquals(Color.RED, bitmapOf(button).getPixel(0, 0));

		// ACTION_DOWN swaps in the pressed texture and ACTION_UP restores the normal one; the
		// change is visible without idling the looper.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(Color.BLUE, bitmapOf(button).getPixel(0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(Color.RED, bitmapOf(button).getPixel(0, 0));

		// The click reaches Unity as an OnClick message to the game object named in Init, with an
		// empty message.
		button.performClick();
		assertEquals("Menu.OnClick()", ShadowLog.getLogsForTag("Unity").get(0).msg);
	}

	@Test
	public void layoutSetsSizePositionVisibilityAndOrder()
	{
		// The first view created is child 0 and the second child 1, so back starts underneath.
		AmbImageViewPlugin back = image(Color.RED);
		AmbImageViewPlugin front = image(Color.BLUE);
		back.SetSize(120, 60);
		back.SetPosition(10, 20);
		back.SetVisibility(true);
		// MoveToFront makes the view the last child, drawn on top, which moves front down to index
		// 0.
		back.MoveToFront();
		ShadowLooper.idleMainLooper();

		// Size is expected in the view's layout params and position as translation rather than
		// margins.
		View view = back.m_plugin_view;
		assertEquals(120, view.getLayoutParams().width);
		assertEquals(60, view.getLayoutParams().height);
		assertEquals(10f, view.getTranslationX(), 0f);
		assertEquals(20f, view.getTranslationY(), 0f);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertSame(view, AmbPlatformViewPlugin.m_layout.getChildAt(1));
		assertSame(front.m_plugin_view, AmbPlatformViewPlugin.m_layout.getChildAt(0));

		back.SetVisibility(false);
		ShadowLooper.idleMainLooper();
		// Hiding gives GONE, not INVISIBLE.
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void destroyLeavesTheLayoutAndRecyclesBitmaps()
	{
		AmbImageViewPlugin image = image(Color.RED);
		Bitmap imageBitmap = bitmapOf((ImageView)image.m_plugin_view);
		AmbButtonViewPlugin button = button("Menu");
		ImageButton view = (ImageButton)button.m_plugin_view;
		Bitmap normal = bitmapOf(view);
		// Pressing swaps in the pressed bitmap so that its instance can be captured and checked
		// for recycling too.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Bitmap pressed = bitmapOf(view);

		image.Destroy();
		button.Destroy();
		ShadowLooper.idleMainLooper();

		// Destroy must remove the views from the shared layout and recycle every bitmap each view
		// used, including the button's pressed one.
		assertEquals(0, AmbPlatformViewPlugin.m_layout.getChildCount());
		assertTrue(imageBitmap.isRecycled());
		assertTrue(normal.isRecycled());
		assertTrue(pressed.isRecycled());
	}
}
