/*
 * Checks that the queue state MusicService writes to "0.qstk" in the files folder is read back by
 * MyApplication. Passing null to setQueueState drops any state held in memory, so the following
 * getQueueState has to read the file. A state set later is returned as the same object.
 */
package com.norsanor.player.free.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import in.jalnerex.utils.SongSerializer.SongFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest
{
	@Test
	public void queueStateRoundTripsThrough0qstk()
	{
		Context ctx=RuntimeEnvironment.getApplication();
		Song a=new Song("/music/a.mp3","A","Al","Ar",180000,0);
		Song b=new Song("/music/b.mp3","B","Al","Ar",200000,0);
		SongQueue q1=new SongQueue(new ArrayList<>(Arrays.asList(a,b)),1,"Q1");
		// A saved progress of 45000 ms, which must come back as progressMils.
		q1.setProgress(45000);
		Stack<SongQueue> queues=new Stack<>();
		queues.push(q1);
		queues.push(new SongQueue(new ArrayList<>(Arrays.asList(b)),0,"Q2"));
		// as MusicService.saveQueueState writes it
		SongFileStore.writeQueueState(new SongFileStore.QueueState(queues,1),new File(ctx.getFilesDir(),"0.qstk"));

		MyApplication.setQueueState(null);
		SongFileStore.QueueState state=MyApplication.getQueueState();

		assertEquals(1,state.index);
		assertEquals(2,state.queue.size());
		SongQueue q=state.queue.get(0);
		assertEquals("Q1",q.queueName);
		assertEquals(1,q.position);
		assertEquals(45000,q.progressMils);
		// The songs come back equal to a and b in order, and their titles come back too.
		assertEquals(Arrays.asList(a,b),q.songs);
		assertEquals("B",q.songs.get(1).title);
		assertEquals(Arrays.asList(b),state.queue.get(1).songs);
		// a state handed over by the service is the one given out
		SongFileStore.QueueState latest=new SongFileStore.QueueState(queues,0);
		MyApplication.setQueueState(latest);
		assertSame(latest,MyApplication.getQueueState());
	}
}
