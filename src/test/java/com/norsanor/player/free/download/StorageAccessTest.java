/*
 * Checks that writes to removable-card paths go through a granted document tree. The first test
 * follows a delete of a card song through the confirm dialog, the access explanation, the
 * ACTION_OPEN_DOCUMENT_TREE request and the returned grant. That grant must end up in preference
 * SAF_S_URI of "PP" and among the persisted URI permissions. The second test registers
 * CardDocuments, a documents provider over a temp folder, under the external storage authority, so
 * a copy to a new card file can be checked on disk. The static card field is the folder that both
 * the provider and the second test use.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import in.jalnerex.storage.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		// A saved queue with one song and a started service are set up before the activity
		// launches; the test tears them down at the end in reverse order.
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
		// Accepting the explanation must start the tree picker for a result, not a plain activity.
		explanation.getActionButton(DialogAction.POSITIVE).performClick();
		ShadowActivity.IntentForResult pick=shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,pick.intent.getAction());

		// %3A is an encoded colon, so the tree's root document id is "1234-5678:", the same form
		// CardDocuments uses.
		Uri tree=Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
		// The grant flags go with the result as the picker would send them; the checks below then
		// find the URI saved and its permission persisted.
		shadowOf(activity).receiveResult(pick.intent,Activity.RESULT_OK,new Intent().setData(tree)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		assertEquals(tree.toString(),activity.getSharedPreferences("PP",0).getString("SAF_S_URI",null));
		assertEquals(tree,activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		// the delete was tried again through the tree; no documents provider answers here, so it asks again
		assertNotSame(explanation,ShadowDialog.getLatestDialog());

		host.finishBackgroundWork();
		controller.pause().stop().destroy();
		host.stopService();
		// The queue state is cleared through MyApplication's static setter so that tests run later
		// do not see this queue.
		MyApplication.setQueueState(null);
	}

	/**
	 * Static because Robolectric, not the test, creates CardDocuments, so the folder can't be
	 * handed to it; the second test sets it before registering the provider.
	 */
	private static File card;

	/** The card's documents provider: document ids are "1234-5678:" plus the path under card. */
	public static class CardDocuments extends ContentProvider
	{
		/**
		 * Everything after the first colon is a path under card: "1234-5678:Music/x.mp3" gives
		 * card/Music/x.mp3, and the root "1234-5678:" gives card itself.
		 */
		private static File file(String id) { return new File(card,id.substring(id.indexOf(':')+1)); }
		/**
		 * Root ids already end in a colon, so no slash is added: child("1234-5678:","Music") is
		 * "1234-5678:Music", and its child "x.mp3" is "1234-5678:Music/x.mp3".
		 */
		private static String child(String id,String name) { return (id.endsWith(":")?id:id+"/")+name; }
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri,String[] projection,String s,String[] a,String o)
		{
			// only the id and the name are asked for
			String id=DocumentsContract.getDocumentId(uri);
			// A children URI lists the folder's entries; any other URI yields one row for the
			// document itself, marked by a null name.
			String[] names=uri.getPath().endsWith("/children")?file(id).list():new String[]{null};
			MatrixCursor rows=new MatrixCursor(projection);
			for(String name:names)
			{
				String rowId=name==null?id:child(id,name);
				Object[] row=new Object[projection.length];
				// The document id column gets the row's id, and every other requested column gets
				// the file name.
				for(int i=0;i<row.length;i++) row[i]=projection[i].equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)?rowId:file(rowId).getName();
				rows.addRow(row);
			}
			return rows;
		}
		/**
		 * Every call is handled as a document create, whatever the method: the parent comes from
		 * EXTRA_URI, the name and MIME type from the extras, and the new folder or empty file is
		 * made at once under card.
		 */
		@Override public Bundle call(String method,String arg,Bundle extras)
		{
			Uri parent=extras.getParcelable(DocumentsContract.EXTRA_URI);
			String id=child(DocumentsContract.getDocumentId(parent),extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
			try
			{
				if(DocumentsContract.Document.MIME_TYPE_DIR.equals(extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE))) file(id).mkdir();
				else file(id).createNewFile();
			}
			catch(Exception e) { throw new RuntimeException(e); }
			Bundle out=new Bundle();
			// The new document's URI is built under the parent's tree, the form a caller then
			// passes back to query, call or openFile.
			out.putParcelable(DocumentsContract.EXTRA_URI,DocumentsContract.buildDocumentUriUsingTree(parent,id));
			return out;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException
		{
			// parseMode turns mode strings such as "w" or "rw" into ParcelFileDescriptor flags,
			// and the file under card is opened directly.
			return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),ParcelFileDescriptor.parseMode(mode));
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri,ContentValues v) { return null; }
		@Override public int delete(Uri uri,String s,String[] a) { return 0; }
		@Override public int update(Uri uri,ContentValues v,String s,String[] a) { return 0; }
	}

	@Test
	public void aCopyToANewFileOnTheCardCreatesItThroughTheGrantedTree() throws Exception
	{
		AppHost host=new AppHost();
		card=Files.createTempDirectory("card").toFile();
		// Registering under the external storage authority routes every ContentResolver call on
		// the tree URI to CardDocuments.
		Robolectric.setupContentProvider(CardDocuments.class,"com.android.externalstorage.documents");
		// The tree is put in SAF_S_URI as the first test's grant leaves it, so no picker is
		// involved here.
		host.app.getSharedPreferences("PP",0).edit().putString("SAF_S_URI","content://com.android.externalstorage.documents/tree/1234-5678%3A").commit();
		File from=new File(host.app.getCacheDir(),"x.mp3");
		Files.write(from.toPath(),"song".getBytes());

		// The card folder starts empty and /storage/sdcard1 is not that folder. The copy can
		// therefore only show up at card/Music/x.mp3 if the Music folder and the file are created
		// and written through CardDocuments.
		assertTrue(FileUtils.copyFile(from,new File("/storage/sdcard1/Music/x.mp3"),host.app));
		File copy=new File(card,"Music/x.mp3");
		assertTrue(copy.isFile());
		assertEquals("song",new String(Files.readAllBytes(copy.toPath())));
	}
}
