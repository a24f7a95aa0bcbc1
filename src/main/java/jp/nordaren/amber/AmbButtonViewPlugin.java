/*
 * Shows a two-image button over the Unity view, and each click sends Unity an OnClick message.
 * SetTexture fills two image banks from ARGB pixel arrays. Init builds the hidden button on the UI
 * thread and passes it to the shared parent layer through SetView. OnDestroy frees the view and
 * both bitmaps.
 */
package jp.nordaren.amber;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

public class AmbButtonViewPlugin extends AmbPlatformViewPlugin
{
	private ImageButton						m_button_view = null;	//Viewピース

	/**
	 * Bank 0 is the released image and bank 1 the pressed one; the touch listener switches between
	 * them.
	 */
	private Bitmap[]						m_bitmap_array = new Bitmap[2];
	/**
	 * ボタンのテクスチャカラーを設定
	 * @param index バンクの番号
	 * @param pixels Colorの配列
	 * @param tex_w テクスチャの幅
	 * @param tex_h テクスチャの高さ
	 */
	public void SetTexture(int index, int[] pixels, int tex_w, int tex_h)
	{
		// Only indices below the array length of 2 are stored; a larger index is ignored.
		if (m_bitmap_array.length>index)
		{
			m_bitmap_array[index] = Bitmap.createBitmap(tex_w, tex_h, Bitmap.Config.ARGB_8888);
			for (int i=0; i<tex_w; i++)
			{
				for (int j=0; j<tex_h; j++)
				{
					// Pixels are row-major: with tex_w 4, pixel (1,2) is read from index 2*4+1 =
					// 9.
					m_bitmap_array[index].setPixel(i, j, pixels[j*tex_w+i]);
				}
			}
		}
	}

	/**
	 * 初期化
	 * @param gameObject This name of the game object to access.
	 */
	public void Init(final String gameObject)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){ public void run()
		{
			m_button_view = new ImageButton(activity);
			m_button_view.setVisibility(View.GONE);
			// The button starts with whatever bank 0 holds when this runnable runs on the UI
			// thread, so bank 0 should be set before Init.
			m_button_view.setImageBitmap(m_bitmap_array[0]);
			m_button_view.setPadding(0, 0, 0, 0);
			m_button_view.setBackgroundColor(Color.TRANSPARENT);
			m_button_view.setScaleType(ImageView.ScaleType.FIT_XY);
			m_button_view.setFocusable(true);
			m_button_view.setFocusableInTouchMode(true);
			m_button_view.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						m_button_view.setImageBitmap(m_bitmap_array[1]);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						m_button_view.setImageBitmap(m_bitmap_array[0]);
					}
					// Returning false lets the button's own touch handling continue, and that
					// handling raises the click for the listener below.
					return false;
				}
			});
			m_button_view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					UnityPlayer.UnitySendMessage(gameObject, "OnClick", "");
				}
			});
			SetView(m_button_view);
		}});
	}

	@Override
	public void OnDestroy()
	{
		super.OnDestroy();
		if(m_button_view!=null)
		{
			// The image is detached before the bitmaps are recycled, so the view never draws a
			// recycled bitmap.
			m_button_view.setImageBitmap(null);
			m_button_view = null;
		}
		int len=m_bitmap_array.length;
		for(int i=0; i < len; i++)
		{
			if (m_bitmap_array[i]!=null)
			{
				m_bitmap_array[i].recycle();
				m_bitmap_array[i] = null;
			}
		}
	}

}
