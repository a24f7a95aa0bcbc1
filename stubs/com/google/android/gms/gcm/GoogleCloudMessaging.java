// Stand-in for GCM registration, whose server can't be had here: a small working replacement.
// The registration ID is computed from the app's package name and the sender IDs, so the same
// input gives the same ID and another sender another; a sender ID that is not a number is refused
// with an IOException, as GCM refuses an invalid sender.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private final Context m_context;

	private GoogleCloudMessaging(Context context)
	{
		m_context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException
	{
		StringBuilder input = new StringBuilder(m_context.getPackageName());
		for (String sender : senderIds)
		{
			try
			{
				input.append(':').append(Long.parseLong(sender));
			}
			catch (NumberFormatException e)
			{
				throw new IOException("INVALID_SENDER");
			}
		}
		return UUID.nameUUIDFromBytes(input.toString().getBytes(StandardCharsets.UTF_8)).toString();
	}
}
