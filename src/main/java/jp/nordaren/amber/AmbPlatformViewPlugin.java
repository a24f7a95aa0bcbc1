/*
 * Base for native Android views floated over the Unity player. Every instance shares one
 * full-screen FrameLayout, which the first SetView adds to the activity. Each instance owns one
 * child view, placed by a size and a translation from the top-left corner. Calls from Unity post
 * their work to the UI thread, so they run in call order after the Init runnable that created the
 * view.
 */
package jp.nordaren.amber;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class AmbPlatformViewPlugin
{
	/**
	 * Static, so it is created once and shared by every plugin instance; SetView touches views and
	 * therefore must run on the UI thread, as the subclasses' Init runnables do.
	 */
	protected static FrameLayout m_layout = null;				//親ビュー
	private static boolean m_invalidate_flag = false;			//親ビューの再描画をリクエストするフラグ
	/**
	 * Stays MATCH_PARENT until SetSize is called, so a new view first covers the whole layer.
	 */
	protected int m_w = ViewGroup.LayoutParams.MATCH_PARENT;	//Viewピースのサイズ
	protected int m_h = ViewGroup.LayoutParams.MATCH_PARENT;	
	protected int m_x = 0;										//位置
	protected int m_y = 0;
	protected View m_plugin_view = null;

	/**
	 * ビューのセット
	 * @param set_view 親ビューへ加えるViewピース
	 */
	public void SetView(View set_view)
	{
		m_plugin_view = set_view;
		Activity activity = UnityPlayer.currentActivity;
		if(m_layout == null)
		{
			m_layout = new FrameLayout(activity);
			activity.addContentView(m_layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			m_layout.setFocusable(true);
			m_layout.setFocusableInTouchMode(true);
		}
		m_layout.addView(m_plugin_view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
	}

	/// 破棄
	public void Destroy()
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){ public void run()
		{
			OnDestroy();
		}});
	}

	/// 各ViewPluginの破棄
	public void OnDestroy()
	{
		// Reached on the UI thread through Destroy; subclasses call this first and then release
		// their own view and bitmaps.
		if(m_plugin_view!=null)
		{
			m_layout.removeView(m_plugin_view);
			m_plugin_view = null;
		}
	}

	/**
	 * Viewピースの可視の設定
	 * @param visibility 表示/非表示
	 */
	public void SetVisibility(final boolean visibility)
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){ public void run()
		{
			if (visibility)
			{
				m_plugin_view.setVisibility(View.VISIBLE);
				m_layout.requestFocus();
				m_plugin_view.requestFocus();
			}
			else
			{
				m_plugin_view.setVisibility(View.GONE);
			}
		}});
	}

	/// 最前面に持ってくる
	public void MoveToFront()
	{
		m_invalidate_flag = true;
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){ public void run()
		{
			m_plugin_view.bringToFront();
			// The caller's thread sets the flag and the first queued runnable clears it, so
			// several pending MoveToFront calls lead to one invalidate of the layer.
			if(m_invalidate_flag)
			{
				m_invalidate_flag = false;
				m_layout.invalidate();
			}
		}});
		// Reapplies the stored size and position after the view has been reordered.
		SetFrame();
	}

	/// Viewピースのフレームの設定
	private void SetFrame()
	{
		Activity act = UnityPlayer.currentActivity;
		// Values are copied now, so a queued update applies the frame as it was at call time, even
		// if SetSize or SetPosition run again before it.
		final float xx = m_x;
		final float yy = m_y;
		// No gravity keeps the view at the top-left corner and translation moves it. For example,
		// SetPosition(100,50) shifts it 100 px right and 50 px down.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(m_w, m_h, Gravity.NO_GRAVITY);
		act.runOnUiThread(new Runnable(){ public void run()
		{
			m_plugin_view.setLayoutParams(params);
			m_plugin_view.setTranslationX(xx);
			m_plugin_view.setTranslationY(yy);
		}});
	}

	/**
	 * Viewピースのサイズを設定
	 * @param w 幅
	 * @param h 高さ
	 */
	public void SetSize(int w, int h)
	{
		m_w = w;
		m_h = h;
		SetFrame();
	}

	/**
	 * Viewピースの位置を設定
	 * @param x 左上のX座標
	 * @param y 左上のY座標
	 */
	public void SetPosition(int x, int y)
	{
		m_x = x;
		m_y = y;
		SetFrame();
	}
}
