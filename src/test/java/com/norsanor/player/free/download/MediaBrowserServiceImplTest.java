package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaBrowserServiceImplTest
{
	@Test
	public void theBrowserSharesThePlaybackSession()
	{
		MediaBrowserServiceImpl browser=Robolectric.buildService(MediaBrowserServiceImpl.class).create().get();
		assertEquals(MediaSessionHelper.getMediaSession(RuntimeEnvironment.getApplication()).getSessionToken(),browser.getSessionToken());
	}
}
