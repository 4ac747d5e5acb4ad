package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StorageAccessTest
{
	@Test
	public void deletingASongOnTheCardAsksForItsDocumentTreeAndTriesAgainWithIt() throws Exception
	{
		AppHost host=new AppHost();
		host.savedQueue(0,host.addSong("Alpha","Ann","First",180000));
		host.startService();
		ActivityController<MusicActivity> controller=host.launch();
		MusicActivity activity=controller.get();
		// Robolectric has no removable card: the app takes /storage/sdcard1 for it then
		Song onCard=new Song("/storage/sdcard1/Music/x.mp3","X","Album","Artist",180000,0);
		MusicActivity.deleteSongs(activity,new ArrayList<>(Arrays.asList(onCard)));
		((MaterialDialog)ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		MaterialDialog explanation=(MaterialDialog)ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.needsaccess),explanation.getTitleView().getText().toString());
		explanation.getActionButton(DialogAction.POSITIVE).performClick();
		ShadowActivity.IntentForResult pick=shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,pick.intent.getAction());

		Uri tree=Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
		shadowOf(activity).receiveResult(pick.intent,Activity.RESULT_OK,new Intent().setData(tree)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		assertEquals(tree.toString(),activity.getSharedPreferences("PP",0).getString("SAF_S_URI",null));
		assertEquals(tree,activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		// the delete was tried again through the tree; no documents provider answers here, so it asks again
		assertNotSame(explanation,ShadowDialog.getLatestDialog());

		host.finishBackgroundWork();
		controller.pause().stop().destroy();
		host.stopService();
		MyApplication.setQueueState(null);
	}
}
