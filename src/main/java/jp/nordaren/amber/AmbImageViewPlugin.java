/*
 * Shows a fixed image over the Unity view. On the UI thread, Init copies a row-major ARGB pixel
 * array into a bitmap and places it in a hidden ImageView stretched to its frame. It then adds the
 * view to the shared parent layer. OnDestroy removes the view and recycles the bitmap.
 */
package jp.nordaren.amber;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

public class AmbImageViewPlugin extends AmbPlatformViewPlugin
{
	private ImageView	m_image_view = null;	//Viewピース
	private Bitmap		m_bitmap = null;		//テクスチャドット（カラー情報）

	/**
	 * 初期化
	 * @param pixels Colorの配列
	 * @param tex_w テクスチャの幅
	 * @param tex_h テクスチャの高さ
	 */
	public void Init(final int[] pixels, final int tex_w, final int tex_h)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){ public void run()
		{
			m_bitmap = Bitmap.createBitmap(tex_w, tex_h, Bitmap.Config.ARGB_8888);
			for (int i=0; i<tex_w; i++)
			{
				for (int j=0; j<tex_h; j++)
				{
					// Index j*tex_w+i walks the array row by row; with tex_w 3, pixel (2,1) comes
					// from index 5.
					m_bitmap.setPixel(i, j, pixels[j*tex_w+i]);
				}
			}

			m_image_view = new ImageView(activity);
			m_image_view.setVisibility(View.GONE);
			m_image_view.setImageBitmap(m_bitmap);
			m_image_view.setScaleType(ImageView.ScaleType.FIT_XY);
			m_image_view.setFocusable(true);
			m_image_view.setFocusableInTouchMode(true);
			SetView(m_image_view);
		}});
	}

	@Override
	public void OnDestroy()
	{
		super.OnDestroy();
		if(m_image_view!=null)
		{
			m_image_view.setImageBitmap(null);
			m_image_view = null;
		}
		// The view lets go of the bitmap first, so nothing draws it after recycle.
		if (m_bitmap!=null)
		{
			m_bitmap.recycle();
			m_bitmap = null;
		}
	}
}
